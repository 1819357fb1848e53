/*
 * Gives RxJava 2's SingleSubject under the project's own package name.
 */
package fi.selbenix.rxjava.subjects

typealias SingleSubject<T> = io.reactivex.subjects.SingleSubject<T>
