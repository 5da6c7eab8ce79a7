package com.galdedex.splant.UILevel.gaiaa.fragments;

/**
 * The page of a Gaiaa device (type 1); it works as the Gaiaa mini page does.
 */
public class Gaiaa_Device_Gaiaa_Fragment extends Gaiaa_Device_GaiaaMini_Fragment {}
