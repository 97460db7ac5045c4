package com.mivorio.dev137436.app381591;

/** Binds a screen's list rows; a screen hands its own through MivorioActivity.getItemBindingUtils(). */
public class ItemBindingUtils {
}
