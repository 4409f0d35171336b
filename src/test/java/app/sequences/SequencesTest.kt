/*
 * Covers the sequence builders and operators. A generator block runs lazily and starts afresh for
 * each iterator. generateSequence stops at the first null, and a null seed gives nothing. Drop and
 * take windows over DropSequence are checked, including counts whose sum passes Int.MAX_VALUE.
 * Finally, a sequence built on a one-shot iterator allows only one pass.
 */
package app.sequences

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class SequencesTest {
    @Test
    fun generatorStepsLazilyAndRestartsOnEachIteration() {
        val log = mutableListOf<String>()
        val numbers = buildSequence {
            log += "start"
            yield(1)
            log += "after 1"
            yield(2)
        }
        val iterator = numbers.iterator()
        // Creating the iterator runs nothing; the block starts only on the first next().
        assertEquals(emptyList<String>(), log)
        assertEquals(1, iterator.next())
        assertEquals(listOf("start"), log)
        assertEquals(listOf(1, 2), numbers.toList())
        // toList runs the block again from the top, so the log shows a second start. Only that
        // full run gets past the first yield.
        assertEquals(listOf("start", "start", "after 1"), log)
    }

    @Test
    fun generateSequenceStopsAtNullAndNullSeedIsEmpty() {
        assertEquals(listOf(1, 2, 4, 8), generateSequence(1) { if (it < 8) it * 2 else null }.toList())
        // A null seed yields an empty sequence without calling the next function.
        assertEquals(emptyList<Int>(), generateSequence(null as Int?) { it + 1 }.toList())
        assertEquals(emptyList<Int>(), emptySequence<Int>().toList())
    }

    @Test
    fun dropAndTakeWindows() {
        // Each iteration makes a fresh 0..9 iterator, so one source can back several windows.
        val source = Sequence { (0..9).iterator() }
        assertEquals(listOf(2, 3, 4), DropSequence(source, 2).take(3).toList())
        // Dropping 2 and then 5 skips 7 elements in all, leaving 7, 8 and 9.
        assertEquals(listOf(7, 8, 9), DropSequence(source, 2).drop(5).toList())
        // Dropping more than the 10 elements yields nothing rather than failing.
        assertEquals(emptyList<Int>(), DropSequence(source, 12).toList())
        // count + n overflows: the window is built on top of the dropping sequence
        assertEquals((1..9).toList(), DropSequence(source, 1).take(Int.MAX_VALUE).toList())
        // Dropping 1 and then Int.MAX_VALUE more goes past the 10 elements, so nothing remains.
        assertEquals(emptyList<Int>(), DropSequence(source, 1).drop(Int.MAX_VALUE).toList())
    }

    @Test
    fun constrainOnceFailsOnSecondIteration() {
        val once = listOf("a", "b").iterator().asSequence()
        assertEquals(listOf("a", "b"), once.toList())
        // The iterator-backed sequence can be walked once; a second toList throws.
        assertThrows(IllegalStateException::class.java) { once.toList() }
        // constrainOnce on an already-constrained sequence returns that same object.
        assertSame(once, once.constrainOnce())
    }
}
