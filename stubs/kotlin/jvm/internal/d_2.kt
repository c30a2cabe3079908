// Stand-in for the class-reference type that forwardTo takes: Kotlin's own ClassReference.
package kotlin.jvm.internal

typealias d_2 = ClassReference
