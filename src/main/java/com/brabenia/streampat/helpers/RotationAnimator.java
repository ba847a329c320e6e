package com.brabenia.streampat.helpers;

import android.animation.ObjectAnimator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

public class RotationAnimator {
    private static ObjectAnimator imageViewObjectAnimator;

    public RotationAnimator(ImageView imageView){
        imageViewObjectAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0, 360);
        /*let it rotate for 20 seconds*/
        imageViewObjectAnimator.setDuration(20000);
        /*make animation run for infinite time*/
        imageViewObjectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        /*let animation restart from the beginning when it has completed*/
        imageViewObjectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        /*let it rotate with acceleration*/
        imageViewObjectAnimator.setInterpolator(new AccelerateInterpolator());

    }

    public void pause(){
        imageViewObjectAnimator.pause();
    }



    public void start(){
        imageViewObjectAnimator.start();
    }
}
