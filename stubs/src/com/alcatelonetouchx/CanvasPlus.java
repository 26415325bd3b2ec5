/*
 * Stand-in for the phone maker's (Alcatel) vendor class com.alcatelonetouchx.CanvasPlus,
 * a Canvas with extra device features. KQQ only uses it as a Canvas, so it adds nothing.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {
}
