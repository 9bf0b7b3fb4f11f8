package net.calnovex.basic.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.calnovex.basic.constant.e.BusinessTypeEnum;

/**
 * 宿主平台的替身（stubs/）：操作日志注解，宿主的日志切面不在替身中
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LogAnn {

    String title();

    BusinessTypeEnum businessType();
}
