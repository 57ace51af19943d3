/*
 * Headless component that renders a stored text as a QR code or barcode bitmap. The format comes
 * from args.type at creation and can be changed with set_type, and the text is set with set_text.
 * The size comes from args.image_size in the form "{w,h}", falling back to a 128 dp square. The
 * create receptor encodes the current text in the current format at the smaller of width and
 * height, then fires onImage with the bitmap, or with null when encoding throws a WriterException.
 */
package com.zentetix.miacore.components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.zxing.WriterException;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.QRCodeEncoder;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.StringTokenizer;

@Receptors({
        @Receptor({"create", "receptCreate"}),
        @Receptor({"set_text", "receptText"}),
        @Receptor({"set_type","receptType"})
})
@Signals(
        @Signal({"image", "onImage"})
)
public class MIACodeCreator extends MIABaseComponent {

    private String type = null;
    private String text = null;
    private int width;
    private int height;


    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        setBarcodeFormat( getComponent().optJSONObject("args").optString("type") );

        // The default is 128 dp in pixels for each side; a density of 3.0 gives 384 px.
        width = (int) (128 * getResources().getDisplayMetrics().density);
        height = (int) (128 * getResources().getDisplayMetrics().density);

        try {

            String awidth;
            String aheight;
            String targetSize = getComponent().optJSONObject("args").optString("image_size");

            // The braces are stripped and the rest is split on commas. For example, "{200.5,150}"
            // gives width 200 and height 150. A token count other than two, or a non-numeric
            // width, throws and keeps the defaults. A valid width is kept even if parsing the
            // height then fails.
            targetSize = targetSize.replace("{", "");
            targetSize = targetSize.replace("}", "");

            StringTokenizer st = new StringTokenizer(targetSize, ",");

            if (st.countTokens() != 2)
                throw new Exception();

            awidth = st.nextToken();
            aheight = st.nextToken();

            float parsedSize = Float.parseFloat(awidth);
            width = (int) parsedSize;

            parsedSize = Float.parseFloat(aheight);
            height = (int) parsedSize;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        componentIsReady();

    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    @Override
    public Object onMessageReceived(String sender, String trigger_signal, Object args) {
        return null;
    }




    private void receptCreate(Object args) {


            Bitmap bitmap = null;
            try {
                // The output is square, sized to the smaller dimension; 200 by 150 gives 150.
                bitmap = QRCodeEncoder.encodeVCodeAsBitmap(text, Math.min(width, height), type);
            } catch (WriterException e) {
                // the signal carries null when encoding fails
            }
            fireSignal("onImage", bitmap);

    }


    // Any non-null payload is stored in its String.valueOf form, and null clears the text.
    private void receptText(Object args) {

        if(args != null)
            this.text = String.valueOf(args);
        else
            this.text = null;

    }


    // A null payload resets the format to QR_CODE through setBarcodeFormat.
    private void receptType(Object args) {

            if(args != null)
                setBarcodeFormat(String.valueOf(args));
            else
                setBarcodeFormat(null);

    }


    // Maps the component's format names to the underscored names, for example "CODE128" to
    // "CODE_128". Matching is case-sensitive. Null and any unknown name, including "QR_CODE"
    // itself and "qrcode", fall back to "QR_CODE".
    private void setBarcodeFormat(String args) {
        if (args == null) {
            this.type = "QR_CODE";
            return;
        }
        switch ( args )
        {
            case "QRCODE":
                this.type = "QR_CODE";
                break;

            case "CODE39":
                this.type = "CODE_39";
                break;

            case "CODE93":
                this.type = "CODE_93";
                break;

            case "CODE128":
                this.type = "CODE_128";
                break;

            case "ITF":
                this.type = "ITF";
                break;

            case "PDF417":
                this.type = "PDF_417";
                break;

            case "EAN8":
                this.type = "EAN_8";
                break;

            case "UPCE":
                this.type = "UPC_E";
                break;

            case "CODABAR":
                this.type = "CODABAR";
                break;

            case "EAN13":
                this.type = "EAN_13";
                break;

            case "UPCA":
                this.type = "UPC_A";
                break;

            case "DATA_MATRIX":
                this.type = "DATA_MATRIX";
                break;

            case "AZTEC":
                this.type = "AZTEC";
                break;

            default:
                this.type = "QR_CODE";
                break;

        }
    }
}
