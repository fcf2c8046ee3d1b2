/*
 * Application subclass that reports its construction and creation to the monitoring hook and sets
 * up the database manager with the application context.
 */
package com.valmero.hpndiscovery;

import android.app.Application;

import com.hp.rum.mobile.hooks.application.RUMApplicationHook;
import com.valmero.hpndiscovery.db.DBHelper;
import com.valmero.hpndiscovery.db.DbManager;

import org.acra.annotation.ReportsCrashes;

/**
 * The type MySingleton.
 */
@ReportsCrashes(
        formKey = ""
)

public class MySingleton extends Application {

    public MySingleton() {
		RUMApplicationHook.onApplication_onInit(this);
	}


		@Override
		public void onCreate()
		{
			try
      			{
       				// If this hook throws a RuntimeException, onCreate returns early, skipping
       				// super.onCreate, database setup and the create hook.
       				RUMApplicationHook.doNotInitTwice(this);
      			}catch(RuntimeException e)
      			{
       				return;
      			}
			HP_WRAP_onCreate();
			RUMApplicationHook.onApplication_onCreate(this);
		}

    private void HP_WRAP_onCreate() {
        super.onCreate();
        DbManager.initializeInstance(new DBHelper(getApplicationContext()), getApplicationContext());
    }


}
