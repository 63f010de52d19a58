package com.radix;

/**
 * A signing certificate known to the vendor's certificate service; its replies key the
 * certificate's entry by this class's name.
 */
public class CertData {
}
