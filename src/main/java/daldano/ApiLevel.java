package daldano;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Marks a type, method or constructor with an API level.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR })

public @interface ApiLevel
{
	// CLASS retention keeps this in class files but hides it from runtime reflection.
	int level();

}
