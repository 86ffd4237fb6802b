package app.channel3;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * The parts of the WebView provider's factory that the webkit glue reads, as typed interfaces.
 */
public interface WebkitProviderFactory {
    StaticsBoundaryInterface getStatics();

    WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter();

    /**
     * The feature names the installed WebView supports.
     */
    String[] supportedFeatures();
}
