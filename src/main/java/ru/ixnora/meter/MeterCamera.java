package ru.ixnora.meter;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The system camera for meter photos. While armCycle is set, the next capture that comes back OK
 * is kept in frames for the page's frame series.
 */
final class MeterCamera {
    static boolean armCycle;
    static final List<byte[]> frames = new ArrayList<>();

    private MeterCamera() {
    }

    static Intent intent(Activity owner) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    }
}
