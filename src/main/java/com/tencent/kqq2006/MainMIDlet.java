/*
 * MIDlet entry point: the first startApp upgrades record stores under a 120-second TimeoutTask,
 * then starts the app; destroyApp clears the canvas session if one exists.
 */
package com.tencent.kqq2006;

import java.util.Timer;

import javax.microedition.midlet.MIDlet;

import unnamed.RecordStorage;

public class MainMIDlet extends MIDlet
{
	private Timer timer=new Timer();
	private boolean started=true;


	public MainMIDlet()
	{
		super();
	}

	protected void startApp()
	{
		// startApp runs again on every resume, so this flag limits setup to the first call.
		if( started ){
			timer.schedule(new TimeoutTask(this),120000);
			RecordStorage.upgradeStores();
			// Cancelling right after the upgrade means TimeoutTask runs only if upgradeStores
			// takes longer than 120000 ms.
			timer.cancel();
			AppContext.initialize(this);
			started=false;
		}
	}

	protected void pauseApp()
	{
	}

   protected void destroyApp( boolean unconditional )
   {
		if(AppContext.engine!=null){
			AppContext.engine.clearSession();
		}
	}

}
