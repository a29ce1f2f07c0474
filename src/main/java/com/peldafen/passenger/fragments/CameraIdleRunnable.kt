/*
 * Runs once the camera has settled and hands a GeocodeRunnable to the background executor.
 */
package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BackgroundExecutor

internal class CameraIdleRunnable(val cameraIdleListener: CameraIdleListener) : Runnable {
	override fun run() {
		BackgroundExecutor.executeOnBackground(GeocodeRunnable(this))
	}
}
