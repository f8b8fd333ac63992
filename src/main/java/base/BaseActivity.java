package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common superclass of the app's screens. It behaves exactly as AppCompatActivity; subclasses use
 * its support action bar and fragment manager.
 */
public class BaseActivity extends AppCompatActivity {
}
