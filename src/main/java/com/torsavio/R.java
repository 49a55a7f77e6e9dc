package com.torsavio;

public final class R {
	private R() {
	}

	public static final class xml {
		private xml() {
		}
		
		public static final int device_filter = 2131886081;
	}
	
	public static final class string {
		private string() {
		}
		
		public static final int app_name = 2131689534;
	}
	
	public static final class raw {
		private raw() {
		}
		
		public static final int init = 2131623937;
	}
}
