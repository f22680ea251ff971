package no.nordicsemi.android.dfu.internal.scanner;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

/**
 * Scans for a device advertising the given name and returns its address,
 * or null if none is found within the timeout.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BootloaderScannerUseName extends ScanCallback implements BootloaderScanner {
	private final Object mLock = new Object();
	/**
	 * mFound is the wait condition. Either a name match or the timer sets it.
	 */
	private String mBootloaderAddress;
	private boolean mFound;
	private String mDeviceName;

	@Override
	public void onScanResult(final int callbackType, final ScanResult result) {
		final String deviceName = result.getDevice().getName();
		// Devices with no advertised name give null here and never match.
		if (mDeviceName.equals(deviceName)) {
			synchronized (mLock) {
				mBootloaderAddress = result.getDevice().getAddress();
				mFound = true;
				mLock.notifyAll();
			}
		}
	}

	@Override
	public String searchFor(String deviceName) {
		mDeviceName = deviceName;
		mBootloaderAddress = null;
		mFound = false;

		// After 5000 ms this timer wakes the waiting caller with a null address if nothing
		// matched.
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5000);
				} catch (final InterruptedException e) {
					// do nothing
				}
				// A match that already came keeps its address. The flag is read and set under the
				// lock, so a match stored at the same moment is not cleared.
				synchronized (mLock) {
					if (mFound)
						return;

					mBootloaderAddress = null;
					mFound = true;
					mLock.notifyAll();
				}
			}
		}, "Scanner timer");
		thread.start();

		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.getState() == BluetoothAdapter.STATE_ON) {
			final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
			if (scanner == null)
				return null;

			scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), this);
			try {
				synchronized (mLock) {
					// The loop skips waiting if a result came first and re-waits after spurious
					// wakeups.
					while (!mFound)
						mLock.wait();
				}
			} catch (final InterruptedException e) {
				// do nothing
			}
			// Scanning stops whether the device was found, the wait timed out or the thread was
			// interrupted.
			scanner.stopScan(this);

			return mBootloaderAddress;
		}
		// With no adapter, or Bluetooth not on, no scan runs and null is returned.
		return null;
	}
}
