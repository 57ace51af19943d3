package com.zentetix.miacore.core;

/** Marks the screens that build a form from a server-described field list (getform.php). */
public interface IDynamicForm {
}
