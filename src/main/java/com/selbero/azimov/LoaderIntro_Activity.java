package com.selbero.azimov;

import android.os.Bundle;

import com.selbero.azimov.fragments.IntroPager_F;
import com.selbero.azimov.model.Intro;

/**
 * Shows the startup intro pages for the Loader; IntroPager_F answers with result {@link Loader#RESULT_INTRO_DONE} when they are done.
 */
public class LoaderIntro_Activity extends AzimovBase_Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        getSupportActionBar().hide();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout, IntroPager_F.newInstance(Intro.IntroPage.STARTUP)).commit();
        }
    }
}
