package com.wellevik.ui;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.wellevik.R;

import java.text.DecimalFormat;

/**
 * Custom implementation of the MarkerView.
 */
public class ChartMyMarkerView extends MarkerView {
 
     private TextView tvContent;
     /**
      * Multiplier applied to the displayed value; 1 leaves it unchanged.
      */
     private float valueScale = 1;
      
     public ChartMyMarkerView (Context context, int layoutResource) {
         super(context, layoutResource);
         tvContent = (TextView) findViewById(R.id.tvContent); 
     }
     
     /**
      * Sets the display scale; for example, 1000 shows an entry of 0.0123 as 12.30.
      */
     public void setValueScale(float f) {
     	this.valueScale = f;
     }
  
     // callbacks everytime the MarkerView is redrawn, can be used to update the
     // content (user-interface)
     @Override
     public void refreshContent(Entry e, int dataSetIndex) {
         // Always two decimals: 1.5 is shown as "1.50".
         DecimalFormat df = new DecimalFormat("0.00"); 
         tvContent.setText(df.format(e.getVal() * valueScale));// set the entry-value as the display text
     }
  
     @Override
     public int getXOffset() {
         // this will center the marker-view horizontally
         return -(getWidth() / 2);
     }
  
     @Override
     public int getYOffset() {
         // this will cause the marker-view to be above the selected value
         return -getHeight();
     }
 }
