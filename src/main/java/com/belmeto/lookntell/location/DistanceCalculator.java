/*
 * Gives the distance along an ellipsoid between two latitude/longitude points given in degrees,
 * with no iteration on the longitude difference. All the work is in one static method; the
 * constructor is empty.
 */
package com.belmeto.lookntell.location;

public class DistanceCalculator {

    public DistanceCalculator() {

    }

    // Ellipsoidal distance using a single pass of Vincenty's inverse formula
    public static double distanceBetween(double latitude1, double longitude1,
                                         double latitude2, double longitude2) {
        // 두좌표가 같으면 0 리턴
        if (latitude1 == latitude2 && longitude1 == longitude2) {
            return 0;
        }

        // Converts degrees to radians; L is the longitude difference.
        double lat2Rad = latitude2 * Math.PI / 180;
        double L = Math.PI * longitude2 / 180 - longitude1 * Math.PI / 180;
        // U1 and U2 are the reduced latitudes, found by scaling the tangent of each latitude.
        double U1 = Math.atan(Math.tan(latitude1 * Math.PI / 180) * 0.9966471893);
        double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
        double U2 = Math.atan(0.9966471893 * Math.tan(lat2Rad));
        double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

        // This is the square of the sine of sigma, the angular distance between the two reduced
        // points.
        double sinSqSigma = Math.sin(L) * cosU2 * cosU2 * Math.sin(L)
                + (cosU1 * sinU2 - Math.cos(L) * (sinU1 * cosU2))
                * (cosU1 * sinU2 - sinU1 * cosU2 * Math.cos(L));
        double cosU1cosU2 = cosU1 * cosU2;
        double cosSigma = sinU1 * sinU2 + Math.cos(L) * cosU1cosU2;
        double tanSigma = Math.sqrt(sinSqSigma) / cosSigma;
        // Falls back to 0 so there is no division by zero when sinSqSigma is 0.
        double sinAlpha = (sinSqSigma == 0) ? 0 : cosU1cosU2 * Math.sin(L) / Math.sqrt(sinSqSigma);
        double cosSqAlpha = Math.cos(Math.asin(sinAlpha)) * Math.cos(Math.asin(sinAlpha));
        // cos2SigmaM is set to 0 instead of dividing by a zero cosSqAlpha. Example: both latitudes
        // 0 make sinAlpha ±1 and cosSqAlpha 0. Then uSq, B and deltaSigma are 0 and A is 1, so the
        // result is just the final multiplier times atan(tanSigma).
        double cos2SigmaM = (cosSqAlpha != 0) ? cosSigma - sinU1 * 2 * sinU2
                / cosSqAlpha
                : 0;

        // uSq feeds the series coefficients A and B, which correct the spherical angle for the
        // ellipsoid.
        double uSq = cosSqAlpha * 2.723316074331797E11 / 4.040829998333582E13;
        double B = uSq / 1024 * (uSq * ((74 - 47 * uSq) * uSq - 128) + 256);

        double deltaSigma = Math.sqrt(sinSqSigma)
                * B
                * (cos2SigmaM + B
                / 4
                * (cosSigma * (2 * cos2SigmaM * cos2SigmaM - 1) - B / 6 * cos2SigmaM * (sinSqSigma * 4 - 3) * (4 * cos2SigmaM * cos2SigmaM - 3)));

        double A = 1 + uSq / 16384 * (((320 - 175 * uSq) * uSq - 768) * uSq + 4096);

        // Sigma minus its correction, scaled by A and a fixed length, gives the distance.
        return A * 6.35675231414091E06 * (Math.atan(tanSigma) - deltaSigma);
    }// distanceBetween()
}
