package pellevan.saykit.core

/** An ad event that the filtering collectors sort. */
interface FilterEvent
