package com.huawei.ahdp;

import android.widget.TextView;

import com.huawei.ahdp.impl.settings.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void aboutStarts() {
        AppServices.memCache();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.centerText1));
    }
}
