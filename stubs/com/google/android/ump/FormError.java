// Stand-in for the User Messaging Platform consent SDK (not served here): the answer is kept on the device, no form is drawn.
package com.google.android.ump;

public class FormError {}
