package com.jaldemex.casacam;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;

/**
 * A grid of the snapshots in the folder given as images_path.
 */
public class GridViewGalleryActivity extends AppCompatActivity {
    private File[] mFiles = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        String path = getIntent().getStringExtra("images_path");
        File[] files = path == null ? null : new File(path).listFiles();
        if (files != null) {
            Arrays.sort(files);
            mFiles = files;
        }
        ((GridView) findViewById(R.id.gallery_grid)).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mFiles.length;
            }

            @Override
            public Object getItem(int position) {
                return mFiles[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(GridViewGalleryActivity.this);
                image.setAdjustViewBounds(true);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                image.setImageBitmap(BitmapFactory.decodeFile(mFiles[position].getAbsolutePath(), options));
                return image;
            }
        });
    }
}
