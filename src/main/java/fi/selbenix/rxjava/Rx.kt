package fi.selbenix.rxjava

// RxJava 2 under the project's own package names.
typealias Single<T> = io.reactivex.Single<T>
typealias Scheduler = io.reactivex.Scheduler
