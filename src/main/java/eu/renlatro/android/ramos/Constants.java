package eu.renlatro.android.ramos;

import android.os.Environment;

import java.io.File;

public class Constants {

	/**
	 * Station pictures: "<station id>" from the server, "<station id>-local" taken or picked on the
	 * device, and "capture" for the camera's output.
	 */
	public static final File PICTURE_DIR = new File(Environment.getExternalStorageDirectory(), "ramos/pictures");
}
