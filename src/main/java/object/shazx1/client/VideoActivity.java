package object.shazx1.client;

import android.app.Activity;

// A screen of the larger app, which this part does not hold: it opens and shows its name.
public class VideoActivity extends Activity {
}
