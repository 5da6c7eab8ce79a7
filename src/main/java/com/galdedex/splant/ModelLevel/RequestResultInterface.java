package com.galdedex.splant.ModelLevel;

/**
 * network request result interface
 */
public interface RequestResultInterface {
}
