package com.galreno.toastic.video;

import com.galreno.toastic.general.ToasticApplication;

/** Where recordings and captured pictures are written. */
public final class VideoConfig {

	public static final String RECORD_DIR = ToasticApplication.ROOT_DIR_PATH + "record/";

	private VideoConfig() {
	}
}
