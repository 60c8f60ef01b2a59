/*
 * Turns accelerometer readings into shake events for the web content. The singleton registers for
 * sensor updates only while enabled. Each reading yields a speed, computed from the change in
 * summed axes per second. A shake is reported when the previous reading's speed exceeded the
 * threshold and the new acceleration vector points against the previous one. onPause and onResume
 * unregister and re-register the listener without changing the enabled state; mIsSuspend records
 * which of the two happened last.
 */
package jp.obtarel.dot;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class MotionSensorBridge implements SensorEventListener{

    private static final String TAG = "MotionSensorBridge";
    private static MotionSensorBridge mInstance;

    private SensorManager mSensorManager = null;
    private Sensor mAccelerometer = null;

    private float mX = 0.0f;
    private float mY = 0.0f;
    private float mZ = 0.0f;
    private float mThreshold = 200.0f;
    private float mLastSpeed = 0.0f;
    private boolean mIsEnable = false;
    private boolean mIsSuspend = false;
    private long mLastTime = 0;

    /**
     * Needs Dot.getAppController() to return a context. mAccelerometer stays null on a device with
     * no accelerometer.
     */
    public MotionSensorBridge(){
        mSensorManager = (SensorManager) Dot.getAppController().getSystemService( Context.SENSOR_SERVICE );
        List<Sensor> sensors = mSensorManager.getSensorList( Sensor.TYPE_ACCELEROMETER );
        if( mSensorManager != null && sensors.size() > 0 )
        {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }
    /**
     * The instance is created on the first call and returned on every later call.
     */
    public static MotionSensorBridge getInstance(){
        if( mInstance == null ){
            mInstance = new MotionSensorBridge();
        }
        return mInstance;
    }

    public void setIsEnable( boolean isEnable ){
        // With no sensor manager or accelerometer, the enabled state is forced to false whatever
        // was requested.
        if( mSensorManager == null || mAccelerometer == null ){
            mIsEnable = false;
        }
        else{
            mIsEnable = isEnable;
            if( isEnable() ){
                registListener();
            }
            else{
                unregistListener();
            }

        }
    }
    public boolean isEnable(){
        return mIsEnable;
    }

    private void registListener(){
        // SENSOR_DELAY_UI sets the reading rate, and so how many milliseconds fall between
        // readings in the speed formula.
        mSensorManager.registerListener( this, mAccelerometer  , SensorManager.SENSOR_DELAY_UI );
    }
    private void unregistListener(){
        mSensorManager.unregisterListener(this);
    }

    public void onResume(){
        // Re-registers only after a pause and only while still enabled; repeated onResume calls do
        // nothing.
        if( mIsSuspend ){
            if( mIsEnable && mSensorManager != null && mAccelerometer != null ){
                registListener();
            }
        }
        mIsSuspend = false;
    }

    public void onPause(){
        // Unregisters once; a second onPause without an onResume in between does nothing.
        if( !mIsSuspend ){
            if( mIsEnable && mSensorManager != null && mAccelerometer != null ){
                unregistListener();
            }
        }
        mIsSuspend = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if( !mIsEnable )
            return;

        if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ){

            long now = System.currentTimeMillis();
            if( mLastTime == 0 )
                mLastTime = now;

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            // Change of the summed axes per second: a sum change of 2 m/s² over 10 ms gives 200,
            // which does not exceed the 200 threshold. Opposite changes on different axes cancel
            // out. With no time between two events (the first one, or a batch) the speed is 0.
            float speed = now > mLastTime ? Math.abs(x - mX + y - mY + z - mZ)/( now - mLastTime )*1000 : 0;
            // The dot product is negative when the new vector is more than 90° away from the
            // previous one. On the first reading the previous vector is zero, so the product is 0
            // and no shake fires.
            float dot = mX*x + mY*y + mZ*z;

            // A fast previous movement followed by a reversed direction counts as a shake.
            if( mLastSpeed > mThreshold && dot < 0 ){
                onShakeBegin();
            }

            mX = x;
            mY = y;
            mZ = z;
            // Stored for the next reading, so the threshold test always uses the previous
            // reading's speed.
            mLastSpeed = speed;
            mLastTime = now;
        }
    }

    /**
     * The script calls kickmotor.nativefn.androidShakeBegan when it is defined and
     * $.nativefn.onShakeBegan otherwise; it does nothing when kickmotor is undefined.
     */
    private void onShakeBegin(){
        StringBuilder sb = new StringBuilder();
        sb.append("if (typeof kickmotor !== 'undefined') { ");
        sb.append("if(kickmotor.nativefn.androidShakeBegan) kickmotor.nativefn.androidShakeBegan();");
        sb.append(" else $.nativefn.onShakeBegan();");
        sb.append(" }");
        Dot.getAppController().safeInvokeJS( sb.toString() );
    }


}
