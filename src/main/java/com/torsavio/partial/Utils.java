/*
 * Static device and input checks: Google Play services availability plus a name lookup, a layered
 * root detection, password rules and a touch hit test. Each check runs on its own; the only state
 * kept between calls is the cached Play services flag, which once true stays true. The password
 * checks return a result string rather than throwing: "success" on a pass, "fail" or "???" on an
 * exception, or otherwise a string naming what broke the rule.
 */
package com.torsavio.partial;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.torsavio.cloud.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class Utils
{
	private static boolean _IsGooleServiceEnable = false;							//GooglePlayServices 是否啟用
	private Utils _thisIterator = this;

	private Utils()
	{
	}

	public static boolean IsGoogleServicesAvailable(Context context)
	{
		try
		{
			// Only a true result is cached, in a static shared by all callers. A false result is
			// checked again on every call.
			if(!_IsGooleServiceEnable)
			{
				// Play services must report SUCCESS; any other status code is logged.
				int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
				_IsGooleServiceEnable |= (status == ConnectionResult.SUCCESS);
				if(_IsGooleServiceEnable)
				{
                    // Also requires a name lookup of the Google host; a failed lookup throws,
                    // which the catch turns into false.
                    _IsGooleServiceEnable &= InetAddress.getByName("www.google.com") != null;
				}
                else
				{
                    Tools.Log.Print(3, "GooglePlayServicesAvailable Error Code : " + status);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception leaves the flag false, so the next call tries again.
			_IsGooleServiceEnable = false;
		}
        Tools.Log.Print((_IsGooleServiceEnable ? 2 : 3), "GooglePlayServicesAvailable : " + _IsGooleServiceEnable);
		return _IsGooleServiceEnable;
	}

	/**
	 * Runs the checks in order and returns true at the first hit: build tags, a known APK path,
	 * known su paths, three optional which commands, then writable system directories. Each stage
	 * swallows its own exceptions, so a failing check only moves on to the next one; false comes
	 * after every stage misses.
	 */
	public static boolean IsSystemRooted(int AllowSyetemCMDEnable)
	{
		try
		{
	        // get from build info
	        String buildTags = android.os.Build.TAGS;
	        // Builds signed with test keys count as rooted.
	        if (buildTags != null && buildTags.contains("test-keys"))
	        {
	        	return true;
	        }
	        else
	        {
	        	Tools.Log.Print(3, "Testing rooted method : test-keys --> FAIL");
	        }
		}
		catch (Exception e)
		{
		}

       /** 判斷系統上是否有 Superuser.apk */
		try
		{
			File file = new File("/system/app/Superuser.apk");
			if (file.exists())
			{
				return true;
			}
			else
			{
	        	Tools.Log.Print(3, "Testing rooted method : Superuser.apk --> FAIL");
			}
		}
		catch (Exception e)
		{
		}

        // check if a known su binary exists
		try
		{
			String[] paths = new String[] {
	                "/system/app/Superuser.apk",
	                "/sbin/su",
	                "/system/bin/su", "/system/xbin/su",
	                "/data/local/xbin/su", "/data/local/bin/su",
	               "/system/sd/xbin/su",
	                "/system/bin/failsafe/su",
	                "/data/local/su", "/su/bin/su",
	        };
	        boolean ret = false;
	        // Stops at the first path that exists.
	        for (String path : paths)
	        {
	        	if ((new File(path)).exists())
	        	{
	        		ret = true;
	        		break;
	        	}
	        }
	        if(ret)
	        {
	        	return true;
	        }
	        else
	        {
	        	Tools.Log.Print(3, "Testing rooted method : Files detect --> FAIL");
	        }
		}
		catch (Exception e)
		{
		}

        try
		{
			// Commands run only when AllowSyetemCMDEnable > 0. A hit here means which printed a path.
			if (AllowSyetemCMDEnable > 0 &&
				PrintsAnything("/system/xbin/which su"))
			{
				return true;
			}
			else
			{
	        	Tools.Log.Print(3, "Testing rooted method : run command 1 --> FAIL");
			}
		}
		catch (Exception e)
		{
		}

        try
        {
			// Same as the previous stage with a different which path.
			if (AllowSyetemCMDEnable > 0 &&
				PrintsAnything("/system/bin/which su"))
			{
				return true;
			}
			else
			{
	        	Tools.Log.Print(3, "Testing rooted method : run command 2 --> FAIL");
			}
		}
		catch (Exception e)
		{
		}

        try
        {
			if (AllowSyetemCMDEnable > 0 &&
				PrintsAnything("which su"))
			{
				return true;
			}
			else
			{
	        	Tools.Log.Print(3, "Testing rooted method : run command 3 --> FAIL");
			}
        }
        catch (Exception e)
		{
		}

        try
        {
        //check if we have write access to certain directories where "root" access generally resides
        File Directory_one = new File("/system");
        File Directory_two = new File("/system/bin");
        File Directory_three = new File("/vendor/bin");
        File Directory_four = new File("/sys");

        // Non-short-circuit | tests all four directories; any writable one counts as rooted.
        if((Directory_one.canWrite()) |(Directory_two.canWrite()) |(Directory_three.canWrite()) | (Directory_four.canWrite()))
        {
                return true;
        }
        else
        {
        	Tools.Log.Print(3, "Testing rooted method : Dir writable detect --> FAIL");
        }
        }
        catch (Exception e)
        {
        }

        Tools.Log.Print(3, "Detect device rooted : UNROOTED");
		return false;
	}

	/** Runs the command and tells whether it printed anything; the process is ended afterwards. */
	private static boolean PrintsAnything(String command) throws Exception
	{
		// Runtime.exec splits the command string on whitespace, so "which su" runs which with su
		// as its argument.
		Process process = Runtime.getRuntime().exec(command);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
		{
			// The reader is closed before the finally block destroys the process.
			return reader.readLine() != null;
		}
		finally
		{
			process.destroy();
		}
	}

    /**
     * Returns "fail" when any four consecutive chars step by exactly 1 in one direction, e.g.
     * "1234" or "dcba" (now minus next equal to 1 means descending); strings shorter than 4 skip
     * the loop and pass, and a null password throws and also yields "fail".
     */
    public static String CheckContinueNumber(String strPassword){
        try{
            //檢查是否有連續 4 個遞增或遞減的字元
            for(int i = 0; i < strPassword.length() - 3; i++){
                char now = strPassword.charAt(i);
                char next = strPassword.charAt(i + 1);
                char second = strPassword.charAt(i + 2);
                char two = strPassword.charAt(i + 3);
                if(now - next == 1 && (next - second) == 1 && second - two == 1 ){
                    return "fail";
                }else if(now - next == -1 && (next - second) == -1 && second - two == -1 ){

                    return "fail";
                }
            }
            return "success";
        }catch(Exception e){
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
            return "fail";
        }
    }

	/**
	 * Returns the first disallowed char, "<2" when fewer than two classes appear, a run of four
	 * identical chars, "$$$$", "success", or "???" on an exception such as a null argument.
	 */
	public static String CheckPasswordValid(String strPassword, String strExceptChar)
	{
        try
        {
            //通過數字、字母、大小寫、符號等其中2個以上再交叉組合的密碼
            boolean[] hasWord = { false, false, false};
            String check = "0123456789";
            String letter = "abcdefghijklmnopqrstuvwxyz";
            String keyword = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String symbol = "-~`!@#%^*()_-+=|{}[].?/";
            for (int i = 0; i < hasWord.length; i++)
            {
                hasWord[i] = false;
            }

            // Each char of strExceptChar is removed from every allowed set, so a password that
            // uses it is rejected at that char.
            if (strExceptChar.length() > 0)
            {
                symbol = "-~`!@#%^*()_-+=|{}[].?/";
                keyword = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                letter = "abcdefghijklmnopqrstuvwxyz";
                check = "0123456789";
                for(int i = 0; i < strExceptChar.length(); i++)
                {
                    char ExChar = strExceptChar.charAt(i);
                    check = check.replace("" + ExChar, "");
                    letter = letter.replace("" + ExChar, "");
                    keyword = keyword.replace("" + ExChar, "");
                    symbol = symbol.replace("" + ExChar, "");
                }
            }
            String compPass = check + letter + keyword + symbol;

            //檢查歸屬於那一類
            for (int i = 0; i < strPassword.length(); i++)
            {
                char comp = strPassword.charAt(i);
                // '$' is accepted though it is in no set, and strExceptChar cannot exclude it.
                if(compPass.indexOf(comp) < 0 && comp != '$')
                {
                    return "" + strPassword.substring(i, i+1);
                }
                if(hasWord[0] == false && check.indexOf(comp) >= 0)
                {
                    hasWord[0] = true;
                }
                if(hasWord[1] == false && letter.indexOf(comp) >= 0)
                {
                    hasWord[1] = true;
                }
                // Uppercase counts toward the same class as lowercase, so "abcDEF" has only one
                // class.
                if(hasWord[1] == false && keyword.indexOf(comp) >= 0)
                {
                    hasWord[1] = true;
                }
                if(hasWord[2] == false && symbol.indexOf(comp) >= 0)
                {
                    hasWord[2] = true;
                }
                if(hasWord[2] == false && comp == '$')
                {
                    hasWord[2] = true;
                }
            }
            int sum = 0;
            for (int i = 0; i < hasWord.length; i++)
            {
                if(hasWord[i] == true)
                {
                    sum++;
                }
            }
            // Example: "abc123" sets digits and letters, sum 2, and passes; "abcdef" stops here
            // with "<2".
            if(sum < 2)
            {
                Tools.Log.Print(4, "Password type less 2 : " + sum);
                return "<2";
            }

            for (int i = 0; i < compPass.length(); i++)
            {
                // Builds four copies of each allowed char, e.g. 'a' gives "aaaa"; runs are checked
                // in set order (digits, lowercase, uppercase, symbols) and the first one found in
                // the password is returned.
                String comp = "0000".replaceAll("0", "" + compPass.substring(i, i + 1));
                if(strPassword.indexOf(comp) > -1)
                {
                    Tools.Log.Print(4, "Password char repeat 4 times : " + comp);
                    return comp;
                }
            }
            // '$' is not in compPass, so its run is checked separately.
            String comp$ = "$$$$";
            if(strPassword.indexOf(comp$) > -1)
            {
                Tools.Log.Print(4, "Password char continue : $");
                return comp$;
            }
            return "success";
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e,new Object(){}.getClass());
            return "???";
        }
    }

    public static String CheckPasswordValid(String strPassword)
    {
        // Delegates with no excluded chars, so the full default sets apply.
        return CheckPasswordValid(strPassword, "");
    }

  //是否滑動在條的範圍內
  	public static boolean inRangeOfView(LinearLayout view,MotionEvent ev){
  		// Compares the event's coordinates with the view's on-screen box, edges inclusive; a point
  		// exactly at x plus width still counts as inside.
  		int[] location = new int[2];
  		view.getLocationOnScreen(location);
  		int x = location[0];
  		int y = location[1];
  		if(ev.getX() < x ||ev.getX() > (x + view.getWidth())
  				|| ev.getY() < y || ev.getY() > (y + view.getHeight())){
  			return false;
  		}
  		return true;
  	}



};
