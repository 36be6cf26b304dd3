/*
 * Turns a DeviceInfo into a fresh PrinterApi.PrinterParams, copying only its address and link
 * type.
 */
package garnovex.core.protocol;

import garnovex.core.printer.PrinterApi;
import garnovex.core.printer.PrinterModel.DeviceInfo;

public final class PrinterParamsFactory {
    private PrinterParamsFactory() {
    }

    /**
     * Fresh parameters for the device: its address and connect type, empty strings and zeros
     * elsewhere. null gives a set with no address.
     */
    public static PrinterApi.PrinterParams create(DeviceInfo device) {
        PrinterApi.PrinterParams params = new PrinterApi.PrinterParams();
        if (device != null) {
            // A null address becomes an empty string rather than null.
            params.address = device.address == null ? "" : device.address;
            // The enum becomes the params' int code through ConnectionTypeCodec.
            params.connectType = PrinterApi.ConnectionTypeCodec.toCode(device.type);
        }
        return params;
    }
}
