/*
 * Reads a named property of a bean with Commons BeanUtils, taking the name first.
 */
package com.torrovo.nxj.bpm.portal.util;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Reads bean properties by name.
 */
public class BeanPropertyUtil {
    public static Object getProperty(String propertyName, Object bean) throws Exception {
        return PropertyUtils.getProperty(bean, propertyName);
    }
}
