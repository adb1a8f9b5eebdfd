package lukas.graham.aslam.com;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format is changed; all other builder settings stay as they come.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // decode images with full ARGB_8888 color depth
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
