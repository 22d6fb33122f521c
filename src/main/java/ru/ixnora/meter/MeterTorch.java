/*
 * Lets a web page drive the rear camera's flash as a torch: command takes a state word ("on",
 * "off", "status" or "leave") and answers with a status word. The first command that passes the
 * gate checks finds the camera id and registers a torch callback on the main-thread handler. From
 * then on, torch changes from any source update the lit, owned and available flags and ask the
 * page to re-read the status through refresh. leave unregisters, switches the torch off only if
 * this object turned it on, and resets every flag, so the next command starts from scratch.
 */
package ru.ixnora.meter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

final class MeterTorch {
    static final int REQUEST_CAMERA = 238;

    private final Gate gate;
    private final CameraManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String cameraId;
    private boolean registered;
    private boolean available = true;
    private boolean lit;
    private boolean owned;
    private boolean awaitingOn;
    private final CameraManager.TorchCallback listener = new CameraManager.TorchCallback() {
        @Override public void onTorchModeChanged(String id, boolean on) {
            // Events for other cameras are dropped, and so are events that arrive after leave has
            // cleared registered.
            if (!registered || !id.equals(cameraId)) return;
            available = true;
            // After command turns the torch on, lit is already true; an off report that arrives
            // before the on report is ignored, so it cannot clear that state.
            if (awaitingOn && !on) return;
            if (on) awaitingOn = false;
            lit = on;
            // Once the torch goes off, whoever switched it off, this object no longer owns it, so
            // leave will not touch it.
            if (!on) owned = false;
            refresh();
        }
        @Override public void onTorchModeUnavailable(String id) {
            if (!registered || !id.equals(cameraId)) return;
            // The torch is unavailable, for example while the camera is in use; command then
            // answers "busy" until a mode-change event sets available again.
            available = false;
            lit = owned = awaitingOn = false;
            refresh();
        }
    };

    MeterTorch(Gate gate) {
        this.gate = gate;
        this.manager = gate.activity.getSystemService(CameraManager.class);
    }

    void refresh() {
        // Uses the same gate test as command, so the page is only poked while it can actually ask
        // for the status.
        if (Gate.current != gate || !gate.resumed || (gate.locked() && !gate.verified)) return;
        gate.web.evaluateJavascript("if(window.refreshTorch23)window.refreshTorch23()", null);
    }

    /**
     * Returns the first camera id that reports a flash unit and faces backwards, or null when no
     * camera qualifies.
     */
    private String rearFlash() throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
                    && Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK)
                    .equals(characteristics.get(CameraCharacteristics.LENS_FACING))) return id;
        }
        return null;
    }

    String command(String state) {
        if ("leave".equals(state)) {
            leave();
            return "off";
        }
        boolean turnOn = "on".equals(state);
        boolean turnOff = "off".equals(state);
        // Unknown state words answer "unavailable" without touching the camera.
        if (!turnOn && !turnOff && !"status".equals(state)) return "unavailable";
        // While the gate is paused or locked and not verified, the answer is "off" and no hardware
        // is queried.
        if (!gate.resumed || (gate.locked() && !gate.verified)) return "off";
        if (manager == null || !gate.activity.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) return "unavailable";
        try {
            // The id is cached until leave clears it, so the camera list is scanned only once per
            // session.
            if (cameraId == null) cameraId = rearFlash();
            if (cameraId == null) return "unavailable";
            if (!registered) {
                manager.registerTorchCallback(listener, main);
                registered = true;
            }
            if (!available) return "busy";
            // setTorchMode is only called when the state would change, so "on" while lit, or "off"
            // while dark, just reports the current state.
            if (turnOn && !lit) {
                manager.setTorchMode(cameraId, true);
                awaitingOn = true;
                owned = true;
                lit = true;
            } else if (turnOff && lit) {
                manager.setTorchMode(cameraId, false);
                awaitingOn = false;
                owned = false;
                lit = false;
            }
            return lit ? "on" : "off";
        } catch (SecurityException error) {
            // A permission prompt is raised only for an "on" request, and only if CAMERA is not
            // granted; the result comes back to the activity with REQUEST_CAMERA.
            if (turnOn && gate.activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                gate.activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
            return "permission";
        } catch (CameraAccessException | IllegalStateException error) {
            return "busy";
        } catch (IllegalArgumentException error) {
            return "unavailable";
        }
    }

    void leave() {
        // registered is cleared before unregistering, so callbacks still queued on the main
        // handler are ignored.
        if (registered) {
            registered = false;
            try {
                manager.unregisterTorchCallback(listener);
            } catch (RuntimeException skipped) {}
        }
        // Only a torch this object switched on is turned off; one lit by another app stays on.
        if (owned && cameraId != null) {
            try {
                manager.setTorchMode(cameraId, false);
            } catch (CameraAccessException | RuntimeException skipped) {}
        }
        cameraId = null;
        lit = owned = awaitingOn = false;
        available = true;
    }
}
