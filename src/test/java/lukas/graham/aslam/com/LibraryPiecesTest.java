/*
 * Exercises CustomCheckboxPreference and GlideConfiguration the way their hosts use them. The
 * preference is bound through a PreferenceViewHolder built on its own layout. GlideConfiguration
 * is applied when Glide starts up from the manifest and decodes an image. The two tests share no
 * state.
 */
package lukas.graham.aslam.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * The two pieces with no caller in the app, run the way their hosts run them: a preference
 * screen binding CustomCheckboxPreference, and Glide reading GlideConfiguration from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void customCheckboxPreferenceLetsALongTitleWrap() {
        // The preference theme overlay supplies the attributes the preference layout needs when it
        // is inflated.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title too long to fit on one line of a phone's preference screen");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // The inflated layout allows one title line, so a value above one after binding can only
        // come from the preference's own onBindViewHolder.
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(preference.getTitle(), title.getText());
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void glideDecodesWithTheManifestModulesFormat() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8×8 RGB_565 image saved as JPEG at quality 90 has no alpha, so getting ARGB_8888 back
        // can only come from the decode format configured for Glide.
        Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Bitmap[] loaded = new Bitmap[1];
        // A fixed 8×8 target size means Glide needs no view to measure.
        Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                loaded[0] = bitmap;
            }
        });
        // Polls up to 1000 times, 10 ms apart, for about 10 seconds, idling the main looper so the
        // callback posted after the background decode can run; if nothing arrives, the final line
        // fails on null.
        for (int i = 0; loaded[0] == null && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}
