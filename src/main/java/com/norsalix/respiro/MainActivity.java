/*
 * Runs a timed breathing cycle of inhale, hold and exhale phases that counts once per second and
 * repeats a chosen number of times. Four seek bars set the phase lengths and the repeat count.
 * Each change is written into the settings map through DAOHelper and stops any run in progress.
 * The counters are static fields shared by onCreate, the seek bar callback and the timer task. The
 * task changes them only inside runOnUiThread, so every read and write happens on the main thread.
 * startIterations relies on the views that onCreate looks up.
 */
package com.norsalix.respiro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * count is the tick index within the current phase, currentStage selects the phase, and
     * currentIteration is the 1-based cycle number. Being static, they are shared by every
     * instance of this activity in the process.
     */
    private static int count = 0;
    private static int currentStage = 0;
    private static int currentIteration = 0;
    /**
     * These hold the phase lengths in ticks (one per second) and the number of cycles. They are
     * loaded in onCreate and updated by onProgressChanged.
     */
    private static int inhaleCountValue;
    private static int exhaleCountValue;
    private static int holdCountValue;
    private static int repeatCountValue;

    TextView inhaleCountTextValue;
    TextView exhaleCountTextValue;
    TextView holdCountTextValue;

    TextView repeatCountTextValue;

    TextView inhaleTextProgressValue;
    TextView exhaleTextProgressValue;
    TextView holdTextProgressValue;

    TextView repeatProgressText;

    ProgressBar inhaleProgressBar;
    ProgressBar exhaleProgressBar;
    ProgressBar holdProgressBar;

    /**
     * STAGE_FINISH_ITERATION marks a completed cycle, so the next tick clears the display before
     * inhaling again.
     */
    private final static int STAGE_FINISH_ITERATION = 4;
    private final static int STAGE_EXHALE = 3;
    private final static int STAGE_HOLD = 2;
    private final static int STAGE_INHALE = 1;

    /**
     * A cancelled Timer rejects new tasks, so startIterations replaces this object on every start.
     */
    private Timer timer = new Timer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle("Respiro");

        // The cast assumes a HashMap<Integer,Integer> was saved. On null (first launch or
        // unreadable file), defaults of 1 are written so that later saveSetting calls find a
        // stored map.
        HashMap<Integer,Integer> hashMap = (HashMap<Integer,Integer>)DAOHelper.loadSettings(getApplicationContext());
        System.out.println("STARTAPP ");
        if(hashMap==null){
            hashMap = new HashMap<>();
            hashMap.put(DAOHelper.CONTENT_COUNT_INHALE,1);
            hashMap.put(DAOHelper.CONTENT_COUNT_EXHALE,1);
            hashMap.put(DAOHelper.CONTENT_COUNT_HOLD,1);
            hashMap.put(DAOHelper.CONTENT_COUNT_REPEAT,1);

            DAOHelper.saveSettings(hashMap,getApplicationContext());
        }
        // A missing key also falls back to 1. The null check avoids unboxing a null Integer.
        inhaleCountValue = hashMap.get(DAOHelper.CONTENT_COUNT_INHALE)==null?1:hashMap.get(DAOHelper.CONTENT_COUNT_INHALE);
        exhaleCountValue = hashMap.get(DAOHelper.CONTENT_COUNT_EXHALE)==null?1:hashMap.get(DAOHelper.CONTENT_COUNT_EXHALE);
        holdCountValue = hashMap.get(DAOHelper.CONTENT_COUNT_HOLD)==null?1:hashMap.get(DAOHelper.CONTENT_COUNT_HOLD);
        repeatCountValue = hashMap.get(DAOHelper.CONTENT_COUNT_REPEAT)==null?1:hashMap.get(DAOHelper.CONTENT_COUNT_REPEAT);


        inhaleCountTextValue = findViewById(R.id.inhalecountvalue);
        holdCountTextValue = findViewById(R.id.holdcountvalue);
        exhaleCountTextValue = findViewById(R.id.exhalecountvalue);
        repeatCountTextValue = findViewById(R.id.repeatcountvalue);

        SeekBar inhaleCountBar = findViewById(R.id.inhalecount);
        inhaleCountBar.setOnSeekBarChangeListener(this);
        // Setting progress after attaching the listener can fire onProgressChanged. Because the
        // value already equals the stored one, the inequality check there skips saving and
        // stopping.
        inhaleCountBar.setProgress(inhaleCountValue);
        inhaleCountTextValue.setText(String.valueOf(inhaleCountValue));

        SeekBar holdCountBar = findViewById(R.id.holdcount);
        holdCountBar.setOnSeekBarChangeListener(this);
        holdCountBar.setProgress(holdCountValue);
        holdCountTextValue.setText(String.valueOf(holdCountValue));

        SeekBar exhaleCountBar = findViewById(R.id.exhalecount);
        exhaleCountBar.setOnSeekBarChangeListener(this);
        exhaleCountBar.setProgress(exhaleCountValue);
        exhaleCountTextValue.setText(String.valueOf(exhaleCountValue));

        SeekBar repeatCountBar = findViewById(R.id.repeatcount);
        repeatCountBar.setOnSeekBarChangeListener(this);
        repeatCountBar.setProgress(repeatCountValue);

        repeatCountTextValue.setText(String.valueOf(repeatCountValue));


        inhaleTextProgressValue = findViewById(R.id.inhaleProgressText);
        inhaleProgressBar = findViewById(R.id.inhaleProgressBar);
        // The bar maximum equals the phase length, so the bar fills on the last value shown. For
        // an inhale of 4, it shows 0 through 4.
        inhaleProgressBar.setMax(inhaleCountValue);

        holdTextProgressValue = findViewById(R.id.holdProgressText);
        holdProgressBar = findViewById(R.id.holdProgressBar);
        holdProgressBar.setMax(holdCountValue);

        exhaleTextProgressValue = findViewById(R.id.exhaleProgressText);
        exhaleProgressBar = findViewById(R.id.exhaleProgressBar);
        exhaleProgressBar.setMax(exhaleCountValue);

        repeatProgressText = findViewById(R.id.repeatProgressText);

    }


    /**
     * Resets the display and counters to the start of cycle 1, then schedules the tick task, which
     * fires immediately and then once per second.
     */
    public void startIterations(View view) {

            inhaleTextProgressValue.setText(String.valueOf(0));
            holdTextProgressValue.setText(String.valueOf(0));
            exhaleTextProgressValue.setText(String.valueOf(0));

            inhaleProgressBar.setProgress(0);
            holdProgressBar.setProgress(0);
            exhaleProgressBar.setProgress(0);

            currentStage = STAGE_INHALE;
            currentIteration = 1;
            count=0;
            repeatProgressText.setText(String.valueOf(currentIteration));

            // stop a run that is still going before starting a new one
            timer.cancel();
            timer.purge();
            // A new Timer is needed because scheduling on the cancelled one would throw
            // IllegalStateException.
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Views may only be touched on the main thread, so each tick's work is posted
                    // there. This also keeps all counter updates on one thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            // A tick that finds a finished cycle clears the bars and then falls
                            // through into inhale within the same tick.
                            if(currentStage==STAGE_FINISH_ITERATION){
                                repeatProgressText.setText(String.valueOf(currentIteration));

                                inhaleTextProgressValue.setText(String.valueOf(0));
                                holdTextProgressValue.setText(String.valueOf(0));
                                exhaleTextProgressValue.setText(String.valueOf(0));

                                inhaleProgressBar.setProgress(0);
                                holdProgressBar.setProgress(0);
                                exhaleProgressBar.setProgress(0);
                                currentStage = STAGE_INHALE;
                            }
                            // Separate ifs rather than else-if let a phase that just ended pass
                            // into the next in the same tick. With inhale 2, ticks 1 to 3 show 0,
                            // 1 and 2. On tick 3, count becomes 3, which is more than 2, so hold
                            // also shows 0 on that tick. A phase of length 0 shows 0 and hands
                            // over at once.
                            if(currentStage==STAGE_INHALE){
                                inhaleTextProgressValue.setText(String.valueOf(count));
                                inhaleProgressBar.setProgress(count);
                                count ++;
                                // count exceeding the length means every value from 0 to the
                                // length inclusive has been shown.
                                if(count > inhaleCountValue){
                                    count = 0;
                                    currentStage = STAGE_HOLD;
                                }
                            }

                            if(currentStage==STAGE_HOLD){
                                holdTextProgressValue.setText(String.valueOf(count));
                                holdProgressBar.setProgress(count);
                                count ++;

                                if(count > holdCountValue){
                                    count = 0;
                                    currentStage = STAGE_EXHALE;
                                }
                            }
                            if(currentStage==STAGE_EXHALE){
                                exhaleTextProgressValue.setText(String.valueOf(count));
                                exhaleProgressBar.setProgress(count);
                                count ++;

                                if(count > exhaleCountValue){
                                    count = 0;
                                    currentStage = STAGE_FINISH_ITERATION;
                                    // The iteration counter is incremented here but displayed only
                                    // on the next tick's reset. With repeat 3, finishing the third
                                    // exhale makes it 4, the timer stops, and the label stays at 3
                                    // with the last exhale values still showing.
                                    currentIteration ++;
                                    if(currentIteration>repeatCountValue){
                                        // This stops further ticks. The timer stays cancelled
                                        // until startIterations replaces it.
                                        timer.cancel();
                                        timer.purge();
                                    }
                                }
                            }


                        }
                    });


                }
            };
            // With fixed-rate scheduling, ticks that were delayed are run in quick succession to
            // keep the average period at 1000 ms.
            timer.scheduleAtFixedRate(timerTask, new Date(), 1000L);

    }

    public void stopIterations(View view) {
        stopIterations();
    }

    /**
     * Cancels the timer and zeroes the display and count. The stage and iteration are left as they
     * are, because startIterations sets both anew.
     */
    private  void stopIterations(){
        timer.cancel();
        timer.purge();

        inhaleTextProgressValue.setText(String.valueOf(0));
        holdTextProgressValue.setText(String.valueOf(0));
        exhaleTextProgressValue.setText(String.valueOf(0));
        repeatProgressText.setText(String.valueOf(0));

        inhaleProgressBar.setProgress(0);
        holdProgressBar.setProgress(0);
        exhaleProgressBar.setProgress(0);
        count = 0;
    }

    @Override
    protected void onDestroy() {
        // a run ends with its screen, so no timer outlives the activity
        timer.cancel();
        super.onDestroy();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Each branch compares against the stored value, so repeated callbacks with an unchanged
        // progress neither rewrite the file nor stop a run. A real change stops the run, since the
        // count already reached may no longer fit the new bar maximum.
        if(seekBar.getId()==R.id.inhalecount ){

            if(inhaleCountValue!=progress) {
                inhaleCountValue = progress;
                                inhaleProgressBar.setMax(progress);
                inhaleCountTextValue.setText(String.valueOf(progress));
                saveSetting(DAOHelper.CONTENT_COUNT_INHALE , inhaleCountValue);
                stopIterations();
            }
        }
        if(seekBar.getId()==R.id.holdcount ){

            if(holdCountValue!=progress) {
                holdCountValue = progress;
                                holdProgressBar.setMax(progress);
                holdCountTextValue.setText(String.valueOf(progress));
                saveSetting(DAOHelper.CONTENT_COUNT_HOLD , holdCountValue);
                stopIterations();
            }

        }

        if(seekBar.getId()==R.id.exhalecount ){

            if(exhaleCountValue!=progress) {
                exhaleCountValue = progress;
                                exhaleProgressBar.setMax(progress);
                exhaleCountTextValue.setText(String.valueOf(progress));
                saveSetting(DAOHelper.CONTENT_COUNT_EXHALE , exhaleCountValue);
                stopIterations();
            }

        }
        // The repeat count has no progress bar, so only its label and setting change.
        if(seekBar.getId()==R.id.repeatcount ){

            if(repeatCountValue!=progress) {
                repeatCountValue = progress;
                repeatCountTextValue.setText(String.valueOf(progress));
                saveSetting(DAOHelper.CONTENT_COUNT_REPEAT , repeatCountValue);
                stopIterations();
            }

        }
    }

    /**
     * Performs a read-modify-write of the whole map. It loads the stored map, replaces one key and
     * writes the map back, so the other settings keep their saved values.
     */
    private void saveSetting(int settingCode,int value){
        HashMap<Integer,Integer> hm = (HashMap<Integer,Integer>)DAOHelper.loadSettings(getApplicationContext());
        hm.put(settingCode,value);
        DAOHelper.saveSettings(hm,getApplicationContext());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Tries the store app's market URI first. If no activity handles it, it falls back to
            // the web page for the same package.
            case R.id.rate:
                Intent rateItIntent = new Intent(Intent.ACTION_VIEW);
                rateItIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(rateItIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                return true;
            case R.id.share:

                Intent shareIntent = new Intent( Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The share text from resources is also used as the chooser title.
                String shareBody =getString(R.string.msgShareText);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Cool Android App");
                startActivity(Intent.createChooser(shareIntent,shareBody));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
