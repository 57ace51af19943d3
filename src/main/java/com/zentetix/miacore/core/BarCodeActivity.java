package com.zentetix.miacore.core;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Camera screen that reads the barcode of a loyalty card (link-a-card screen). The scanning is the
 * barcode scanner library's; the caller's IntentIntegrator sets the formats, prompt and camera,
 * and gets the code back as SCAN_RESULT.
 */
public class BarCodeActivity extends CaptureActivity {
}
