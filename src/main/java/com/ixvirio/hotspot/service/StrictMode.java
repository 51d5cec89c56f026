package com.ixvirio.hotspot.service;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Utility class which wraps some of the StrictMode APIs using reflection.
 */
public class StrictMode {
    /**
     * StrictMode is reached through reflection, so this class still loads where
     * android.os.StrictMode does not exist.
     */
    private Class<?> threadPolicy = null;
    private Class<?> threadPolicyBuilder = null;
    private Object strictModePolicyBuilder = null;
    private Class<?> strictMode = null;

    /**
     * Constructor for initializing the various classes and creating threadpolicybuilder
     * object
     * @throws ClassNotFoundException
     */
    public StrictMode() throws ClassNotFoundException {
        // ClassNotFoundException propagates so the caller learns StrictMode is absent. Any other
        // failure leaves strictModePolicyBuilder null, which makes permitAll() a no-op.
        try {
            /* Get the Strictmode class. */
            strictMode = Class.forName("android.os.StrictMode");

            /* Get the subclasses. */
            Class<?>[] strictModeClasses = strictMode.getClasses();
            int i=0;
            /**
             * Step 1:
             * Get the threadpolicy inner class, which will be used to obtain the threadpolicy
             * builder class.
             */
            for (i=0;i<strictModeClasses.length;i++) {
                // If this class is not found, threadPolicy stays null. The next step then throws
                // and falls into the generic handler.
                if (strictModeClasses[i].getName().equals(
                        "android.os.StrictMode$ThreadPolicy")) {
                    threadPolicy = strictModeClasses[i];
                    break;
                }
            }
            /**
             * Step 2:
             * Get threadpolicy builder class for setting the permissible operations.
             */
            strictModeClasses = threadPolicy.getClasses();
            for (i=0;i<strictModeClasses.length;i++) {
                if (strictModeClasses[i].getName().equals(
                        "android.os.StrictMode$ThreadPolicy$Builder")) {
                    threadPolicyBuilder = strictModeClasses[i];
                    break;
                }
            }
            /**
             * Step 3:
             * Make an instance of threadpolicy builder
             */
            Constructor<?> strictModeBuilderConstructor = threadPolicyBuilder.getConstructor(new Class[]{});
            strictModePolicyBuilder = strictModeBuilderConstructor.newInstance(new Object[]{});
        } catch (ClassNotFoundException e) {
            throw e;
        } catch (Exception e) {
            //Ignore the exception as it's not impacting anything.
        }
    }/**
     * Method to allow all the operations on the current thread.
     */
    public   void permitAll() {
        // Does nothing when the constructor could not create the builder.
        if (strictModePolicyBuilder != null) {
            try {
                /**
                 * Step 1:
                 * Construct the threadpolicy builder object, setting all operations
                 * to be permissible.
                 */
                Method permitalltransform =
                    threadPolicyBuilder.getMethod("permitAll", new Class[]{});
                // The builder method returns a builder, and that result replaces the field.
                strictModePolicyBuilder = permitalltransform.invoke(
                        strictModePolicyBuilder, (Object[])null);
                /**
                 * Step 2:
                 * Now do the final transform to build and form the builder object
                 */
                permitalltransform = threadPolicyBuilder.getMethod("build", new Class[]{});
                Object threadPolicyAll = permitalltransform.invoke(
                        strictModePolicyBuilder, (Object[])null);
                /**
                 * Step 3:
                 * Use the setThreadPolicy method of the StrictMode class to enable
                 * all operations
                 */
                Method setthreadpolicy = strictMode.getMethod("setThreadPolicy",
                        new Class[] {threadPolicy});
                // The receiver is null because setThreadPolicy is static. The policy applies only
                // to the calling thread.
                setthreadpolicy.invoke(null, threadPolicyAll);
            } catch (Exception e) {
                //Ignore the exception as it's not impacting anything.
            }

        }
    }
}
