/*
 * Runs Bean Validation on an object and turns the constraint violations into a map of property
 * path to message, or into one joined string.
 */
package cn.melvoza.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

/**
 * bean参数验证<br>
 * 返回属性路径与对应的验证消息<br>
 *
 */
public class ValidatorUtil {
    /**
     * The validator is built once from the default factory and shared by all calls.
     */
    private static Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * Returns an empty map when the object passes. If two violations share one property path, only
     * one of their messages is kept, because of map put order.
     */
    public static <T> Map<String, String> validate(T t) {
        Set<ConstraintViolation<T>> violations = validator.validate(t);
        Map<String, String> map = new HashMap<String, String>();
        for (ConstraintViolation<T> violation : violations) {
            map.put(violation.getPropertyPath().toString(), violation.getMessage());
        }
        return map;
    }

    /**
     * Joins the messages with commas, each prefixed by "path:" when dispKey is true. The order
     * follows HashMap iteration. For example {name:"must not be null"} gives "name:must not be
     * null". The trailing comma is cut off, and null is returned when there are no violations.
     */
    public static <T> String validateString(T t, boolean dispKey) {
        Map<String, String> messages = validate(t);
        if (messages == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String key : messages.keySet()) {
            if (dispKey) {
                sb.append(key + ":");
            }
            sb.append(messages.get(key) + ",");
        }
        String result = sb.toString();
        if (result.length() == 0) {
            return null;
        }
        return result.substring(0, result.length() - 1);
    }
}
