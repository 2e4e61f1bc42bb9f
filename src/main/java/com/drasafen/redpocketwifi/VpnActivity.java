package com.drasafen.redpocketwifi;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

public class VpnActivity extends Activity {
	/**
	 * Static, so a second launch while consent is pending does not request it again. It is reset
	 * only in onActivityResult.
	 */
	private static Boolean requesting=false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        try {
        	if (!requesting) {
        		Logger.log("Start VPN activity");
        		requesting = true;
        		AppContext2.getInstance();
                // Returns null when the user has already granted VPN consent.
                Intent intent = VpnService.prepare(AppContext2.getContext().getApplicationContext());
    
                if (intent != null) {
                	// ask the user for consent to use the VPN service
                    startActivityForResult(intent, 0);
                } else {
                	// otherwise act as if we were told to do it
                    onActivityResult(0, RESULT_OK, null);
                }
       		}
         } catch (Throwable e) {
        	 Logger.error(e);
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	setVisible(true);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        try {
        	if (result == RESULT_OK) {
        		Logger.log("VPN allowed by user");
                Intent intent = new Intent(this, TunnelService.class);
    
                // allow VPN to run, continue starting it up and go from there
                startService(intent);
        	} else {
        		Logger.log("VPN denied by user");
        	}
        	requesting = false;
        	// The activity closes whether VPN consent was granted or denied.
        	finish();
        } catch (Throwable e) {
       	 Logger.error(e);
        }
    }
}
