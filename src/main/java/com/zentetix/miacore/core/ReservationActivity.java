package com.zentetix.miacore.core;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentetix.miacore.R;

/**
 * The last step of a room reservation: CreditCardFormActivity opens it (request 200) once the
 * reservation is in. It says the room is reserved; closing it answers RESERVATION_DONE (200), which
 * closes the form, the rooms list and the hotels list in turn, back to the search.
 */
public class ReservationActivity extends ZenteTixActivity {

	public static final int RESERVATION_DONE = 200;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreateContentView();
	}

	@Override
	public void onCreateContentView() {
		setContentView(R.layout.reservation_layout, R.id.container);
		hideProgressDialog();

		TextView message = (TextView) findViewById(R.id.message);
		message.setText(R.string.book_room_reservation_done);

		Button close = (Button) findViewById(R.id.btn_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(RESERVATION_DONE);
		finish();
	}
}
