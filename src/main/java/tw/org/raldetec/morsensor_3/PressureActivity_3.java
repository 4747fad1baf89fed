/*
 * Shows pressure and temperature on a dial screen with a rotating needle, plus the battery level
 * and charging state. Every view and value lives in a static field, so the static showValues and
 * exit act on the most recently created instance. showValues pulls the latest readings from
 * DataTransform.getValues, turns the pressure into a needle angle and refreshes the texts through
 * refreshDisplay. Two buttons switch pressure between mmHg and kPa and temperature between Celsius
 * and Fahrenheit. A Runnable on the main looper redraws the battery area every second until
 * onDestroy removes it.
 */
package tw.org.raldetec.morsensor_3;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import tw.org.raldetec.control_activity.BLEControlActivity;
import tw.org.raldetec.exit.ExitConfirmActivity;
import tw.org.raldetec.morsensor_split_pressure.R;
import tw.org.raldetec.sensordata.DataTransform;
import tw.org.raldetec.util.ScreenUtils;

public class PressureActivity_3 extends ExitConfirmActivity {

    public static Activity activity;
    static ImageView arrowImage;
    static TextView pressureText,tempText, batteryText;

    static ImageButton pressureButton,temperatureButton;

    static FrameLayout panelFrame,dataFrame,dataFrame2,powerFrame;
    static ImageView batteryImage,chargingImage;
    /**
     * inMmHg and useCelsius are the unit switches that refreshDisplay reads; because they are
     * static, they keep their values when a new instance of the screen is created.
     */
    static boolean inMmHg = true,active = true;
    static boolean useCelsius = true;
    /**
     * 167 degrees is where the gauge reads 900 on the mapping used in showValues.
     */
    static float arrowAngle = 167,targetAngle = 167;
    static boolean refreshing =true;
    /**
     * rawPressure and rawTemp hold the last readings; refreshDisplay derives the display values
     * from them.
     */
    static float rawPressure,displayPressure,rawTemp,displayTemp,offset = 0;
    static float[] sensorValues = new float[3];


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pressure);
        setExitMode(6);

        activity = this;

        powerFrame = (FrameLayout) findViewById(R.id.Frame_power);
        if(BLEControlActivity.showPower) {
            powerFrame.setVisibility(View.VISIBLE);
        }
        else{
            powerFrame.setVisibility(View.GONE);
        }
        panelFrame = (FrameLayout)findViewById(R.id.frameLayout);
        DataTransform.setBackgroundImage(activity, panelFrame, R.drawable.lps25hb_panel);
        dataFrame = (FrameLayout)findViewById(R.id.frame_data);
        DataTransform.setBackgroundImage(activity, dataFrame, R.drawable.lps25hb_display);
        dataFrame2 = (FrameLayout)findViewById(R.id.frame_data2);
        DataTransform.setBackgroundImage(activity, dataFrame2, R.drawable.lps25hb_display);
        arrowImage = (ImageView) findViewById(R.id.imgArrow);
        DataTransform.setImageFromResource(activity, arrowImage, R.drawable.bmp180_pointer);
        pressureText = (TextView) findViewById(R.id.tv_pressure);
        tempText = (TextView) findViewById(R.id.tv_temp);
        batteryText = (TextView) findViewById(R.id.tv_bettery);
        batteryImage = (ImageView) findViewById(R.id.img_bettery);
        chargingImage = (ImageView) findViewById(R.id.img_Charging);
        pressureButton = (ImageButton)findViewById(R.id.imgBt_pressure);
        temperatureButton = (ImageButton)findViewById(R.id.imgBt_temperature);
        // Each press flips the unit flag, recolours the button (orange for kPa, blue for mmHg) and
        // redraws the texts from the stored raw values without waiting for a new reading.
        pressureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(inMmHg){
                    inMmHg = false;
                    pressureButton.setBackground(getResources().getDrawable(R.drawable.bmp180_orange));
                } else{
                    inMmHg = true;
                    pressureButton.setBackground(getResources().getDrawable(R.drawable.bmp180_blue));
                }
                refreshDisplay();
            }
        });

        // Same toggle scheme for Celsius and Fahrenheit.
        temperatureButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(useCelsius){
                    useCelsius = false;
                    temperatureButton.setBackground(getResources().getDrawable(R.drawable.bmp180_orange));
                } else{
                    useCelsius = true;
                    temperatureButton.setBackground(getResources().getDrawable(R.drawable.bmp180_blue));
                }
                refreshDisplay();
            }
        });

        // A zero duration places the needle at its start angle at once.
        rotateArrow(arrowAngle, targetAngle, 0);

        handler.post(refreshTask);
    }

    /**
     * Only logs the latitude, longitude and altitude of a non-null fix; the other callbacks do
     * nothing.
     */
    private final android.location.LocationListener locationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.i("SuperMap", "Location changed : Lat: "
                                + location.getLatitude() + " Lng: "
                                + location.getLongitude() + " Altitude:"
                                + location.getAltitude()
                );
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Pivots on the image centre. setFillAfter keeps the final angle once the animation ends, and
     * arrowAngle is updated so the next call starts where this one ended.
     */
    private static void rotateArrow(float startAngle, float endAngle, int duration){


        RotateAnimation rotateAnimation = new RotateAnimation(startAngle, endAngle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);


        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(0);
        rotateAnimation.setFillAfter(true);


        arrowImage.startAnimation(rotateAnimation);


        arrowAngle = endAngle;

    }

    public static void exit() {
        Log.e("PressureActivity","mPressureActivity_3.finish()");
        if(activity != null)
            activity.finish();
    }

    /**
     * The views are assigned in onCreate, so this must run only after an instance has been
     * created.
     */
    public  static void showValues(){

        sensorValues =DataTransform.getValues();

        rawPressure = sensorValues[0];
        // Cuts to one decimal toward zero, so 23.47 becomes 23.4 and -1.27 becomes -1.2.
        // refreshDisplay then rewrites tempText in the selected unit.
        rawTemp =  (int)(sensorValues[1]*10) / 10f;
        tempText.setText(rawTemp+ " °C");
        refreshDisplay();

        // Linear dial mapping at 0.4757143 degrees per unit, starting from -166 at 200: 760 gives
        // -166 + 560 × 0.4757143 ≈ 100.4 degrees.
        targetAngle = -166 +(rawPressure-200)*0.4757143f;

        rotateArrow(arrowAngle, targetAngle,0);
    }

    private static void refreshDisplay(){
        if(inMmHg) {
            // Truncates to two decimals, so 760.456 shows as 760.45.
            displayPressure = (int)(rawPressure*100) / 100f;
            pressureText.setText(displayPressure + " mmHg");
        } else{
            // 0.133322 is the mmHg-to-kPa factor: 760 gives 101.32472, which is truncated to
            // 101.32.
            displayPressure = (int)(rawPressure * 0.133322 *100) / 100f;
            pressureText.setText(displayPressure + " KPa");
        }
        if(useCelsius) {
            displayTemp = (int)(rawTemp*100) / 100f;
            tempText.setText(displayTemp + " ℃");
        } else{
            // This value is not truncated; 25 shows as 77.0.
            displayTemp = rawTemp*9/5 + 32;
            tempText.setText(displayTemp + " ℉");
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clears slot 6 of exitedFlags, the index passed to setExitMode in onCreate, and stops the
        // refresh loop so it no longer touches this screen's views.
        exitedFlags[6] = false;
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Created on the thread that constructs the activity, which is the main thread, so refreshTask
     * runs where views may be updated.
     */
    Handler handler = new Handler();

    final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if(DataTransform.powerCharging)chargingImage.setVisibility(View.VISIBLE);
            else chargingImage.setVisibility(View.INVISIBLE);
            batteryText.setText(DataTransform.powerPercentage+" %");
            ViewGroup.LayoutParams param = batteryImage.getLayoutParams();
            // Bar width grows with the percentage and shrinks with screen density: 100 % at
            // density 2 gives 47 px.
            param.width = (int)(DataTransform.powerPercentage*0.95/ScreenUtils.density);
            batteryImage.setLayoutParams(param);
            // Reposts itself every second until onDestroy removes it.
            handler.postDelayed(this, 1000);
        }
    };



}
