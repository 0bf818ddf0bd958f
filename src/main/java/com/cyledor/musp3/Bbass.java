/*
 * Provides a settings screen for a bass level and a five-band equalizer, and returns the user's
 * choices to the activity that started it. onCreate restores the two on/off toggles from static
 * flags, fills the band frequency labels, preset list and band gains from static data on
 * PlayerSer, and reads the starting preset from the launching intent. The slider and spinner
 * listeners update the fields bassLevel, band1Gain to band5Gain and presetIndex. When Back is
 * pressed, onBackPressed packs these fields into a result intent, sending either the five band
 * gains or a preset index, and closes the screen.
 */
package com.cyledor.musp3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

public class Bbass extends Activity
{
	
// Private interface of the bass layout
   private TextView bassValueText;
   private TextView bassLabelText;
   private TextView band1FreqText;
   private TextView band2FreqText;
   private TextView band3FreqText;
   private TextView band4FreqText;
   private TextView band5FreqText;
   private TextView band1GainText;
   private TextView band2GainText;
   private TextView band3GainText;
   private TextView band4GainText;
   private TextView band5GainText;
   private TextView presetNameText;
   private SeekBar bassSeekBar;
   private SeekBar band1Seek;
   private SeekBar band2Seek;
   private SeekBar band3Seek;
   private SeekBar band4Seek;
   private SeekBar band5Seek;
   private Spinner presetSpinner;
   private ToggleButton eqToggle;
   private ToggleButton bassToggle;
   
   /**
    * Band gains in hundredths of a dB, for example -300 for -3 dB. Slider changes keep them in the
    * range -1500 to 1500, and they are sent as EQ1 to EQ5 when no preset is chosen.
    */
   private int band1Gain;
   private int band2Gain;
   private int band3Gain;
   private int band4Gain;
   private int band5Gain;
   /**
    * Scratch values, reused for each band's frequency label in onCreate.
    */
   private int minFrequency;
   private int maxFrequency;
 
   /**
    * Tracks the bass slider. It starts equal to bassStrength once onCreate has set the slider, so
    * onBackPressed can tell whether the user moved it.
    */
   int bassLevel = 0;
   /**
    * Static, so the toggle states outlive this activity and are restored on the next onCreate. The
    * listeners write them directly and they are not included in the result intent.
    */
   public static boolean eqOn = false;           // Equalizer is on
   public static boolean bassOn = false;         // Bass on or off, initialize to off
   /**
    * Read as the bass slider's starting position and as the baseline for detecting an unchanged
    * level.
    */
   public static int bassStrength = 0;  
   
   private ArrayAdapter<String> presetAdapter;      
   StringBuffer logBuffer = new StringBuffer();
   // Selected preset index; 999 means no preset
   private int presetIndex = 999;
   /**
    * Counts onItemSelected calls so that the first one, fired when the spinner is laid out, can be
    * ignored.
    */
   private int presetSelectCount = 0;

   /**
    * Replaces the default Back action so the result intent is set before the activity finishes.
    */
   @Override
   public void onBackPressed()
   {
      Intent data = new Intent();
      // Example: if bassStrength was 40 and the slider is at 55, "bass" is 55. If the slider is
      // still at 40, bassLevel becomes -150, and the put below sends -150 instead.
      if (bassStrength != bassLevel)
      {
         data.putExtra("bass", bassLevel);
      }
      else
      {
         // Unchanged bass level is reported as -150
         bassLevel = -150;
      }
      // Always send the bass level
      data.putExtra("bass", bassLevel);
      // The non-short-circuit | evaluates both comparisons. Either sentinel sends the five gains,
      // narrowed to short, and any other value sends only PRESET.
      if ((presetIndex == 999) | (presetIndex == -30062))
      {
    	  // Send band values with equalizer command
         data.putExtra("EQ1", (short)band1Gain);
         data.putExtra("EQ2", (short)band2Gain);
         data.putExtra("EQ3", (short)band3Gain);
         data.putExtra("EQ4", (short)band4Gain);
         data.putExtra("EQ5", (short)band5Gain);
      }
      else
      {
    	  // Send preset with equalizer command
         data.putExtra("PRESET", (short)presetIndex);
      }
      // The result must be set before finish() for the caller to receive it.
      setResult(RESULT_OK, data);
      finish();
   }
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.bbasl);

      // Interface for bass layout
      bassValueText = findViewById(R.id.tvbassN);
      bassLabelText = findViewById(R.id.tvbassK);
      band1FreqText = findViewById(R.id.tveq11);
      eqToggle = findViewById(R.id.bEQoff);
      // The state is set before the listener is attached, so no callback fires here, and the
      // background is chosen by hand to match.
      eqToggle.setChecked(eqOn);
      if (eqOn)
         eqToggle.setBackgroundResource(R.drawable.eqon);
      else
         eqToggle.setBackgroundResource(R.drawable.eqoff);
      // Keeps the static flag and the on/off drawable in step with each user toggle.
      eqToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
         {
            if (isChecked)
            {
               eqOn = true;
               eqToggle.setBackgroundResource(R.drawable.eqon);
            }
            else
            {
               eqOn = false;
               eqToggle.setBackgroundResource(R.drawable.eqoff);
            }
         }
      }) ;
      bassToggle = findViewById(R.id.bbasoff);
      // Same pattern as the equalizer toggle: restore from the static flag first, attach the
      // listener after.
      bassToggle.setChecked(bassOn);
      if (bassOn)
         bassToggle.setBackgroundResource(R.drawable.eqon);
      else
         bassToggle.setBackgroundResource(R.drawable.eqoff);
      bassToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
         {
            if (isChecked)
            {
               bassToggle.setBackgroundResource(R.drawable.eqon);
               bassOn = true;
            }
            else
            {
               bassToggle.setBackgroundResource(R.drawable.eqoff);
               bassOn = false;
            }
         }
      }) ;
      // Band 1 frequency range
      if (PlayerSer.bandRanges != null)
      {
         minFrequency = PlayerSer.bandRanges[0][0];
         maxFrequency = PlayerSer.bandRanges[0][1];
         band1FreqText.setText(String.valueOf(minFrequency) +" mHz   -   " + String.valueOf(maxFrequency) + " mHz");
      }
      // Band 2 frequency range
      band2FreqText = findViewById(R.id.tveq22);
      if (PlayerSer.bandRanges != null)
      {
         minFrequency = PlayerSer.bandRanges[1][0];
         maxFrequency = PlayerSer.bandRanges[1][1];
         band2FreqText.setText(String.valueOf(minFrequency) +" mHz   -   " + String.valueOf(maxFrequency) + " mHz");
      }
      // Band 3 frequency range
      band3FreqText = findViewById(R.id.tveq33);
      if (PlayerSer.bandRanges != null)
      {
         minFrequency = PlayerSer.bandRanges[2][0];
         maxFrequency = PlayerSer.bandRanges[2][1];
         band3FreqText.setText(String.valueOf(minFrequency) +" mHz   -   " + String.valueOf(maxFrequency) + " mHz");
      }
      // Band 4 frequency range
      band4FreqText = findViewById(R.id.tveq44);
      if (PlayerSer.bandRanges != null)
      {
         minFrequency = PlayerSer.bandRanges[3][0];
         maxFrequency = PlayerSer.bandRanges[3][1];
         band4FreqText.setText(String.valueOf(minFrequency) +" mHz   -   " + String.valueOf(maxFrequency) + " mHz");
      }
      // Band 5 frequency range
      band5FreqText = findViewById(R.id.tveq55);
      if (PlayerSer.bandRanges != null)
      {
         minFrequency = PlayerSer.bandRanges[4][0];
         maxFrequency = PlayerSer.bandRanges[4][1];
         band5FreqText.setText(String.valueOf(minFrequency) +" mHz   -   " + String.valueOf(maxFrequency) + " mHz");
      }
      // Gain labels, preset name and preset spinner
      band1GainText = findViewById(R.id.tveqf1N);
      band2GainText = findViewById(R.id.tveqf2N);
      band3GainText = findViewById(R.id.tveqf3N);
      band4GainText = findViewById(R.id.tveqf4N);
      band5GainText = findViewById(R.id.tveqf5N);
      presetNameText = findViewById(R.id.tvEQpresn1);
      presetSpinner = findViewById(R.id.tvEQpresets);
      // Spinner positions match the indexes in PlayerSer.presetNames, so a picked position is sent
      // back directly as the PRESET value.
      presetAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,PlayerSer.presetNames);
      presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      presetSpinner.setAdapter(presetAdapter);
      // The short extra is widened to int. If "PRESNN" is missing, the default of 999 selects band
      // mode.
      presetIndex = getIntent().getShortExtra("PRESNN", (short)999);
      // Only a real preset index moves the spinner. With a sentinel value, the spinner stays on
      // its default item and that item's first selection event is ignored.
      if ((presetIndex != 999) & (presetIndex != -30062))
         presetSpinner.setSelection(presetIndex);
      presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
      {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
         {
        	// First count is on initialization for Bbass display, only want to update return
        	// value if selection is receiving from subsequent list item selection
             if (presetSelectCount > 0)
                 presetIndex = position;
           // Incremented on every call, including the ignored first one, so every later pick
           // updates presetIndex.
           presetSelectCount++;
         }
         @Override
         public void onNothingSelected(AdapterView<?> parent) 
         {
         }
      });  
      bassSeekBar = findViewById(R.id.sbbass);
      bassSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
      {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
          {
              bassLevel = progress;
              bassValueText.setText(String.valueOf(bassLevel));
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) 
          {
              //Do nothing.
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) 
          {
              //Do nothing.
          }
      });
      // The listener is attached before this call so that onProgressChanged copies bassStrength
      // into bassLevel and the label. If bassStrength is 0 the progress does not change, and
      // bassLevel keeps its initial 0.
      bassSeekBar.setProgress(bassStrength);
      band1Seek = findViewById(R.id.sbeqf1);
      // A maximum of 30 gives 31 positions, mapped to -15 to +15 dB with 15 as flat.
      band1Seek.setMax(30);
      // A non-empty bandLevels list is expected to hold at least five entries, since bands 1 to 5
      // read indexes 0 to 4.
      if (PlayerSer.bandLevels.size() > 0)
      {
    	  // Band gain in dB, offset by 15 for the seek bar
          band1Gain = PlayerSer.bandLevels.get(0).shortValue() / 100;
          band1Gain = band1Gain + 15;
          band1Seek.setProgress(band1Gain);
          // Converts the slider position back to hundredths of a dB. It uses the local value
          // rather than the slider's own progress, so it is not clamped to 0 to 30.
          band1Gain = (band1Gain - 15) * 100;
          band1GainText.setText((PlayerSer.bandLevels.get(0).shortValue() / 100) + " dB");
      }
      else
      {
    	  // No band levels: show as flat
          band1Seek.setProgress(15);
          band1GainText.setText("0 dB");
      }
      // Attached after setProgress, so the initial position does not trigger it or clear
      // presetIndex.
      band1Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
      {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
          {
         	 // output -15 to +15 dB, centered at 0
              band1Gain = progress - 15;
              band1GainText.setText(band1Gain + " dB");
              band1Gain = band1Gain * 100;
              // Any band adjustment makes the result carry band gains rather than a preset.
              presetIndex = 999;
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) 
          {
              //Do nothing.
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) 
          {
              //Do nothing.
          }
      });
      // Bands 2 to 5 repeat band 1's setup, using bandLevels indexes 1 to 4 and the same 0 to 30
      // scale.
      band2Seek = findViewById(R.id.sbeqf2);
      band2Seek.setMax(30);
      if (PlayerSer.bandLevels.size() > 0)
      {
         band2Gain = PlayerSer.bandLevels.get(1).shortValue() / 100;
         band2Gain = band2Gain + 15;
         band2Seek.setProgress(band2Gain);
         band2Gain = (band2Gain - 15) * 100;
         band2GainText.setText((PlayerSer.bandLevels.get(1).shortValue() / 100) + " dB");
      }
      else
      {
    	// No band levels: show as flat
         band2Seek.setProgress(15);
         band2GainText.setText("0 dB");
      }
      band2Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
      {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
          {
         	 // output -15 to +15 dB, centered at 0
              band2Gain = progress - 15;
              band2GainText.setText(band2Gain + " dB");
              band2Gain = band2Gain * 100;
              presetIndex = 999;
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) 
          {
             //Do nothing.
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) 
          {
              //Do nothing.
          }
      });
      band3Seek = findViewById(R.id.sbeqf3);
      band3Seek.setMax(30);
      if (PlayerSer.bandLevels.size() > 0)
      {
         band3Gain = PlayerSer.bandLevels.get(2).shortValue() / 100;
         band3Gain = band3Gain + 15;
         band3Seek.setProgress(band3Gain);
         band3Gain = (band3Gain - 15) * 100;
         band3GainText.setText((PlayerSer.bandLevels.get(2).shortValue() / 100) + " dB");
      }
      else
      {
    	// No band levels: show as flat
         band3Seek.setProgress(15);
         band3GainText.setText("0 dB");
      }
      band3Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
      {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
          {
         	// output -15 to +15 dB, centered at 0
            band3Gain = progress - 15;
            band3GainText.setText(band3Gain + " dB");
            band3Gain = band3Gain * 100;
            presetIndex = 999;
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) 
          {
              //Do nothing.
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) 
          {
              //Do nothing.
          }
      });
      band4Seek = findViewById(R.id.sbeqf4);
      band4Seek.setMax(30);
      if (PlayerSer.bandLevels.size() > 0)
      {
         band4Gain = PlayerSer.bandLevels.get(3).shortValue() / 100;
         band4Gain = band4Gain + 15;
         band4Seek.setProgress(band4Gain);
         band4Gain = (band4Gain - 15) * 100;
         band4GainText.setText((PlayerSer.bandLevels.get(3).shortValue() / 100) + " dB");
      }
      else
      {
    	 // No band levels: show as flat
         band4Seek.setProgress(15);
         band4GainText.setText("0 dB");
      }
      band4Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
      {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
          {
         	 // output -15 to +15 dB, centered at 0
            band4Gain = progress - 15;
            band4GainText.setText(band4Gain + " dB");
            band4Gain = band4Gain * 100;
            presetIndex = 999;
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) 
          {
              //Do nothing.
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) 
          {
              //Do nothing.
          }
      });
      band5Seek = findViewById(R.id.sbeqf5);
      band5Seek.setMax(30);
      if (PlayerSer.bandLevels.size() > 0)
      {
         band5Gain = PlayerSer.bandLevels.get(4).shortValue() / 100;
         band5Gain = band5Gain + 15;
         band5Seek.setProgress(band5Gain);
         band5Gain = (band5Gain - 15) * 100;
         band5GainText.setText((PlayerSer.bandLevels.get(4).shortValue() / 100) + " dB");
      }
      else
      {
    	  // No band levels: show as flat
         band5Seek.setProgress(15);
         band5GainText.setText("0 dB");
      }
      band5Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
      {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
          {
         	// output -15 to +15 dB, centered at 0
            band5Gain = progress - 15;
            band5GainText.setText(band5Gain + " dB");
            band5Gain = band5Gain * 100;
            presetIndex = 999;
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) 
          {
              //Do nothing.
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) 
          {
              //Do nothing.
          }
      });
   }
   /**
    * Only defers to the superclass. Nothing is reset here, so eqOn and bassOn keep their values
    * for the next instance.
    */
   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }
}
