package pellevan.saykit.core

/** What reading the install referrer gave; ReferrerDetailsError is its failure. */
internal interface ReferrerDetails
