package dev.pantry;

import com.google.androidgamesdk.GameActivity;

/** The single host activity. */
public class MainActivity extends GameActivity {
}
