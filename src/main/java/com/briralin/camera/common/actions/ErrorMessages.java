/*
 * Turns a negative device error code into a localized message by reading strings through the
 * application singleton's base context, and falls back to a generic failure text for any code it
 * does not list.
 */
package com.briralin.camera.common.actions;

import android.content.Context;

import com.briralin.camera.R;
import com.briralin.camera.main.CameraApplication;

public class ErrorMessages {
	public static String getErrorMessage(int code) {
		String msg;
		// The context comes from the application object, so static callers get messages without
		// passing a Context of their own.
		Context context = CameraApplication.getInstance().getBaseContext();

		switch (code) {
			case -31:
				msg = context.getResources().getString(R.string.sd_card_error);
				break;
			case -40:
				msg = context.getResources().getString(R.string.record_error_over_hot);
				break;
			case -39:
				msg = context.getResources().getString(R.string.record_error_sdcard_low);
				break;
			case -21:
				msg = context.getResources().getString(R.string.system_busy);
				break;
			case -32:
				msg = context.getResources().getString(R.string.no_more_space_for_loop);
				break;
			case -17:
				msg = context.getResources().getString(R.string.no_more_space);
				break;
			case -30:
				msg = context.getResources().getString(R.string.no_sd_card);
				break;
			case -25:
				msg = context.getResources().getString(R.string.unsurported_sw_version);
				break;
			case -23:
				msg = context.getResources().getString(R.string.operation_unsupported);
				break;
			case -20:
				msg = context.getResources().getString(R.string.piv_not_allowed);
				break;
			// Zero, positive numbers and unlisted negative codes all land here.
			default:
				msg = context.getResources().getString(R.string.operation_failed);
		}

		return msg;

	}
}
