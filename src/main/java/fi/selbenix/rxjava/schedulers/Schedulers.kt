/*
 * Gives RxJava 2's Schedulers under the project's own package name.
 */
package fi.selbenix.rxjava.schedulers

typealias Schedulers = io.reactivex.schedulers.Schedulers
