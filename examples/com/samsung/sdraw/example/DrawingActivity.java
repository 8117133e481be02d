package com.samsung.sdraw.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.samsung.sdraw.CanvasView;

/** The application: one screen holding a 480 x 320 drawing canvas on white. */
public class DrawingActivity extends Activity {
    CanvasView canvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        canvas = new CanvasView(this);
        layout.addView(canvas, new RelativeLayout.LayoutParams(480, 320));
        setContentView(layout);
        canvas.setBackgroundColor(Color.WHITE);
    }
}
