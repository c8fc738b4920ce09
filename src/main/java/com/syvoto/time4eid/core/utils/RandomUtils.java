package com.syvoto.time4eid.core.utils;

import java.security.SecureRandom;

/***
 * Class implementing util methods for generation random sequences
 *
 */
public class RandomUtils {

    /**
     * Generate a random vector given a length of <code>desiredLength</code>
     * @param desiredLength The desired length of the generated vector
     * @return The generated random vector
     */
    public static byte[] randomVector(int desiredLength) {

        //generate random vector
        SecureRandom random = new SecureRandom();
        // Zero gives an empty array. A negative length throws NegativeArraySizeException.
        byte[] rv = new byte[desiredLength];
        random.nextBytes(rv);

        return rv;

    }

}
