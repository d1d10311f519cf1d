/*
 * Models a ride's scheduled progress as a piecewise-linear table of seconds since the first
 * departure against metres travelled. Each leg between consecutive stops gets a trapezoid speed
 * profile with equal acceleration and deceleration. The rate is raised until the leg distance fits
 * its scheduled time, and the profile is sampled at most every 5 s. Dwell time at a stop adds a
 * sample with unchanged distance. getDistance and getTime binary-search the tables and interpolate
 * linearly, so both need ascending values.
 */
package cz.dalretra.pubtran.utils;

import cz.dalretra.pubtran.domain.RouteItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TimeDistanceMap {
    private final double[] times;
    private final double[] distances;

    /**
     * route and distanceArr must be aligned: route item i is the stop at distanceArr[i] metres,
     * and its times are in milliseconds.
     */
    public TimeDistanceMap(List<RouteItem> route, double[] distanceArr) {
        List<Double> tmpTimes = new ArrayList<>();
        List<Double> tmpDistances = new ArrayList<>();
        tmpTimes.add(0d);
        tmpDistances.add(0d);
        double previousStartTime = 0;
        double previousStartDistance = 0;
        for (int i = 0; i < distanceArr.length - 1; i++) {
            double time = (route.get(i + 1).getArrivalTime() - route.get(i).getDepartureTime()) / 1000d;
            double distance = distanceArr[i + 1] - distanceArr[i];

            double accelerationBase = 0.7;
            double decelerationBase = accelerationBase;

            Double maxSpeed = calculateMaxSpeed(accelerationBase, decelerationBase, time, distance);
            // Each failed attempt multiplies both rates by 1.2 until a speed exists. Example: 600
            // m in 60 s with 0.7 m/s² gives k ≈ 2.857 and a discriminant of 3600 − 3428.6 = 171.4.
            // The speed is (60 − 13.09) / 2.857 ≈ 16.42 m/s: 23.5 s of acceleration, 13.1 s of
            // cruise and 23.5 s of braking make 385 + 215 = 600 m.
            while (maxSpeed == null && time > 0) {
                accelerationBase *= 1.2;
                decelerationBase *= 1.2;
                maxSpeed = calculateMaxSpeed(accelerationBase, decelerationBase, time, distance);
            }
            if (maxSpeed == null) {
                // A leg with no scheduled time is covered at once.
                maxSpeed = 0d;
                previousStartDistance += distance;
            }

            double accelerationTime = maxSpeed / accelerationBase;
            double decelerationTime = maxSpeed / decelerationBase;
            double iterationDuration = 5;

            // acceleration
            double currentTime = previousStartTime;
            double currentDistance = previousStartDistance;
            // Uses ceil(time / 5) samples spaced evenly; 23.46 s of acceleration gives 5 samples
            // 4.69 s apart.
            int numIterations = (int) Math.ceil(accelerationTime / iterationDuration);
            double step = accelerationTime / numIterations;
            for (int j = 0; j < numIterations; j++) {
                double elapsed = (j + 1) * step;
                // s = a·t²/2, measured from the start of the leg.
                currentDistance = previousStartDistance + accelerationBase * elapsed * elapsed / 2;
                currentTime = previousStartTime + elapsed;
                tmpTimes.add(currentTime);
                tmpDistances.add(currentDistance);
            }

            // constant moving
            double constantMovingTime = time - accelerationTime - decelerationTime;
            // Cruise fills the rest of the leg time; one sample marks its end.
            currentTime += constantMovingTime;
            currentDistance += maxSpeed * constantMovingTime;
            tmpTimes.add(currentTime);
            tmpDistances.add(currentDistance);

            // deceleration
            double decelerationStartTime = currentTime;
            double decelerationStartDistance = currentDistance;
            numIterations = (int) Math.ceil(decelerationTime / iterationDuration);
            step = decelerationTime / numIterations;
            for (int j = 0; j < numIterations; j++) {
                double elapsed = (j + 1) * step;
                // s = v·t − d·t²/2 from the start of braking; at the final sample the speed
                // reaches zero and the leg distance is complete.
                currentDistance = decelerationStartDistance + (maxSpeed - decelerationBase * elapsed / 2) * elapsed;
                currentTime = decelerationStartTime + elapsed;
                tmpTimes.add(currentTime);
                tmpDistances.add(currentDistance);
            }

            // Dwell at the next stop adds a sample with the same distance, so getTime maps that
            // distance to the time before or after the dwell.
            double stopTime = (route.get(i + 1).getDepartureTime() - route.get(i + 1).getArrivalTime()) / 1000d;
            if (stopTime > 0) {
                currentTime += stopTime;
                tmpTimes.add(currentTime);
                tmpDistances.add(currentDistance);
            }

            // The next leg starts where this one ended, so the table accumulates from 0 at the
            // first stop.
            previousStartTime = currentTime;
            previousStartDistance = currentDistance;
        }

        times = doubleListToArray(tmpTimes);
        distances = doubleListToArray(tmpDistances);

        // Prints both tables to standard output on every construction.
        System.out.println("times: ");
        for (int i = 0; i < times.length; i++) {
            System.out.print(String.format("%.0f, ", times[i]));
        }
        System.out.println();
        System.out.println("distances: ");
        for (int i = 0; i < distances.length; i++) {
            System.out.print(String.format("%.0f, ", distances[i]));
        }
        System.out.println();
    }

    /**
     * A miss returns −(insertion point) − 1, which becomes the index of the preceding sample.
     * Example: times [0,10,20] and distances [0,50,150] with time 15 give −3, then index 1, ratio
     * 0.5 and 100 m. Times outside the table return null.
     */
    Double getDistance(double time) {
        int index = Arrays.binarySearch(times, time);
        if (index == times.length - 1) {
            return distances[times.length - 1];
        }
        if (index < 0) {
            index = index * -1 - 2;
        }

        if (index >= 0 && index < times.length - 1) {
            double ratio = (time - times[index]) / (times[index + 1] - times[index]);
            return distances[index] * (1 - ratio) + distances[index + 1] * ratio;
        } else {
            return null;
        }
    }

    /**
     * Mirrors getDistance with the roles of the two arrays swapped; distances outside the table
     * return null.
     */
    Double getTime(double distance) {
        int index = Arrays.binarySearch(distances, distance);
        if (index == distances.length - 1) {
            return times[distances.length - 1];
        }
        if (index < 0) {
            index = index * -1 - 2;
        }

        if (index >= 0 && index < distances.length - 1) {
            double ratio = (distance - distances[index]) / (distances[index + 1] - distances[index]);
            return times[index] * (1 - ratio) + times[index + 1] * ratio;
        } else {
            return null;
        }
    }

    /**
     * Leg time is T = v·k/2 + D/v, so v solves k·v² − 2T·v + 2D = 0. The smaller root keeps cruise
     * time non-negative. A negative discriminant means the rates cannot cover D in T, and null is
     * returned.
     */
    private static Double calculateMaxSpeed(double acceleration, double deceleration, double maxTime, double distance) {
        double k = 1.0 / acceleration + 1.0 / deceleration;
        double discriminant = maxTime * maxTime - 2.0 * k * distance;
        if (discriminant < 0) {
            // accelerate faster
            return null;
        }
        return Math.min((Math.sqrt(discriminant) + maxTime) / k, (maxTime - Math.sqrt(discriminant)) / k);
    }

    private static double[] doubleListToArray(List<Double> doubles) {
        double[] arr = new double[doubles.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = doubles.get(i);
        }
        return arr;
    }
}
