/*
 * Watches accelerometer events and switches the activity's lightToggle on when the total
 * acceleration exceeds 30; it never switches the toggle off.
 */
package tw.org.taltalix.smartthings.texttile;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class AccelerometerListener implements SensorEventListener {
	final MainActivity activity;

	AccelerometerListener(MainActivity act) {
		activity = act;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

		double axisX = event.values[0];
		double axisY = event.values[1];
		double axisZ = event.values[2];

		// Length of the acceleration vector, e.g. (20, 20, 10) gives sqrt(900) = 30.0.
		double inputSquare = (Math.pow(axisX, 2) + Math.pow(axisY, 2) + Math.pow(axisZ, 2));
		double inputData = Math.sqrt(inputSquare);

		// A decimal point in every locale, so that parseDouble reads the text back.
		DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
		// Rounds to two decimals, e.g. 30.004 becomes 30.00.
		inputData = Double.parseDouble(decimalFormat.format(inputData));

		// The check is strictly greater, so exactly 30.00 leaves the toggle alone.
		if (inputData > 30) {
			activity.lightToggle.setChecked(true);
		}
	}
}
