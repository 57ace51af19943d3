package com.zentetix.miacore.core;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Camera screen that reads a QR code for the code reader component. The scanning is the barcode
 * scanner library's; the component's IntentIntegrator sets the formats, prompt and camera, and
 * gets the text back as SCAN_RESULT.
 */
public class QRCodeReaderActivity extends CaptureActivity {
}
