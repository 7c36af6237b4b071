package com.selvato.freememory;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockActivity;

public class FreePrefs extends SherlockActivity {
	
	private RadioGroup labelColor;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
	// Preference
	public static final String PREFS_LABEL = "label";
	// The label colours, in the order of the buttons in the layout. White, the default, first.
	public static final int[] LABEL_COLORS = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.LTGRAY};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs);
        
        labelColor = (RadioGroup) findViewById(R.id.labelColor);
        
        // Preference
    	prefs = getSharedPreferences(FreeConfig.PREFS_NAME, MODE_PRIVATE);
		editor = prefs.edit();
		
		// Shows the stored colour as chosen. FreeService reads it as an int, white by default.
		int label = prefs.getInt(PREFS_LABEL, Color.WHITE);
		for (int i = 0; i < LABEL_COLORS.length; i++) {
			if (LABEL_COLORS[i] == label) {
				((RadioButton) labelColor.getChildAt(i)).setChecked(true);
			}
		}
		
		// A pick is stored at once; the widget shows it on its next refresh.
		labelColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				editor.putInt(PREFS_LABEL, LABEL_COLORS[group.indexOfChild(group.findViewById(checkedId))]);
				editor.commit();
			}
		});
    }
}
