// Stand-in for a type of an outside SDK that no served package holds under this name.
// ActionRunnable implements it and calls no member of it.
package com.onesignal;

public interface p1_2 {
}
