/*
 * Wraps the inflated ZxKeyboardView, forwarding setup calls to it and animating it in and out. The
 * view's visibility is the only keyboard state kept, and isKeyboardVisible reads it. The setters
 * and visibility methods dereference keyboardView, so onCreateView must have run first;
 * getKeyboardHeight also needs an attached activity.
 */
package com.telmero.telmero;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.telmero.telmero.model.ZxKeyboardLayout;
import com.telmero.telmero.widget.ZxKeyboardView;

public class ZxKeyboardFragment extends Fragment {
    private ZxKeyboardView keyboardView;

    /**
     * Scales the layout's intrinsic height by the content width over the intrinsic width. For
     * example, an intrinsic 320 x 160 layout at 1080 px gives 160 * 1080 / 320 = 540. A width of 0
     * before layout gives 0.
     */
    public int getKeyboardHeight() {
        final View mainView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        final int displayWidth = mainView.getWidth();
        ZxKeyboardLayout layout = keyboardView.getKeyboardLayout();
        return (layout.intrinsicHeight * displayWidth) / layout.intrinsicWidth;
    }

    /**
     * With animation the view becomes GONE only when the animation ends, so isKeyboardVisible stays
     * true while it slides away.
     */
    public void hideKeyboard(boolean animate) {
        // A keyboard that is already GONE is left alone.
        if (keyboardView.getVisibility() != View.GONE) {
            if (animate) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.push_keyboard_down);
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        keyboardView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                };
                anim.setAnimationListener(listener);
                keyboardView.startAnimation(anim);
            } else {
                keyboardView.setVisibility(View.GONE);
            }
        }
    }

    public void showKeyboard(boolean animate) {
        // This acts only when the view is not VISIBLE. Keys are released first so no press
        // survives, and visibility is set at once while the slide-up animation plays.
        if (keyboardView.getVisibility() != View.VISIBLE) {
            // Clear the state of every key.
            keyboardView.releaseAllKeys();

            if (animate) {
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.push_keyboard_up);
                keyboardView.startAnimation(anim);
            }
            keyboardView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.keyboard_view, container, false);
        keyboardView = rootView.findViewById(R.id.keyboardView);
        return rootView;
    }

    public boolean isKeyboardVisible() {
        // INVISIBLE counts as visible here; only GONE, which the hide paths set, counts as hidden.
        return keyboardView.getVisibility() != View.GONE;
    }

    public void setKeyImages(Drawable portrait, Drawable landscape) {
        keyboardView.setBackgrounds(portrait, landscape);
    }

    public void setKeyboardActionListener(ZxKeyboardView.KeyboardActionListener listener) {
        keyboardView.setKeyboardActionListener(listener);
    }

    public void setKeyClickSoundEnabled(boolean en) {
        keyboardView.setPlayKeyClickSound(en);
    }

    public void setStickyShiftKeys(boolean en) {
        keyboardView.setStickyShiftKeys(en);
    }

    /**
     * In key chooser mode the keyboard is up and every key, a shift included, is reported as it is
     * released.
     */
    public void setKeyChooserMode(boolean keyChooserMode) {
        // Passing false changes nothing, so sticky shift and visibility stay as they are.
        if (keyChooserMode) {
            keyboardView.setStickyShiftKeys(false);
            showKeyboard(false);
        }
    }

    public void updateLayout(boolean dim, float dimAlpha) {
        keyboardView.setDimmed(dim, dimAlpha);
    }
}
