/*
 * Receives battery broadcasts and, when the charge is below 80%, shows a non-cancellable dialog
 * with the current percentage that only its OK button closes.
 */
package com.garsano.exploragc;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class BatteryReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		// Integer division scales the level to a percentage: level 150 on scale 200 gives 15000 /
		// 200 = 75, which shows the dialog. A missing level counts as 0 and a missing scale as
		// 100.
		int nivel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// The dialog advises 80%, so it shows only below that level.
		if (nivel < 80) {
			lanzarDialogo(context, nivel);
		}
	}
	
	void lanzarDialogo(final Context con,int nivelBateria){		

		final Dialog dialogo=new Dialog(con);

		dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialogo.setContentView(R.layout.dialogo_bateria);
		dialogo.setCancelable(false);
		dialogo.setCanceledOnTouchOutside(false);

		TextView text = (TextView) dialogo.findViewById(R.id.textoDialogoBateria);
		text.setText("El nivel de bater\u00eda es de: "+String.valueOf(nivelBateria)+"%. El nivel aconsejado es del 80%");
		
		Button aceptar=(Button)dialogo.findViewById(R.id.botonAceptarDialogoBateria);
		
		aceptar.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dialogo.dismiss();
			}

		});
		
		dialogo.show();
	}	
}
