/*
 * Gives RxJava 2's Disposable under the project's own package name.
 */
package fi.selbenix.rxjava.disposables

typealias Disposable = io.reactivex.disposables.Disposable
