/*
 * Iterator and stream helpers: an InputStream becomes a lazy line iterator or a line stream, and
 * plain iterators get lazy map and filter plus eager reduce, forEach and toList. The adapters pull
 * from their source only when hasNext or next is called, and the eager helpers drain the iterator
 * they are given.
 */
package cclo.hanitu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class HanituCommon {
    /**
     * Decodes with the platform default charset. A single-line lookahead in nextLine means
     * repeated hasNext calls read nothing more, and an IOException counts as end of input.
     */
    public static Iterator<String> toIterator(final InputStream is) {
        final BufferedReader r = new BufferedReader(new InputStreamReader(is));
        return new Iterator<String>() {
            String nextLine;

            @Override
            public boolean hasNext() {
                if (nextLine == null) {
                    try {
                        nextLine = r.readLine();
                    } catch (IOException e) {}
                }
                return nextLine != null;
            }

            @Override
            public String next() {
                if (nextLine == null) {
                    hasNext();
                }
                if (nextLine == null) {
                    throw new NoSuchElementException();
                }
                String ret = nextLine;
                nextLine = null;
                return ret;
            }
        };
    }

    public static <T> Stream<T> toStream(Iterator<T> it) {
        // The stream is sequential and reports ORDERED and NONNULL, matching line readers that end
        // with null instead of yielding it.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED | Spliterator.NONNULL), false);
    }

    
    /**
     * Closing the returned stream closes the InputStream, so callers should close it, for example
     * with try-with-resources.
     */
    public static Stream<String> toStream(final InputStream is) {
        return toStream(toIterator(is)).onClose(() -> {
            try {
                is.close();
            } catch (IOException e) {}
        });
    }
    
    public static <T, R> Iterator<R> map(final Iterator<T> it, final Function<T, R> f) {
        Objects.requireNonNull(f);
        return new Iterator<R>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public R next() {
                return f.apply(it.next());
            }
        };
    }

    /**
     * null doubles as the empty-lookahead marker, so the source should yield no nulls: one
     * reaching the lookahead makes hasNext report false. Example: [1, 2, 3, 4] with an even test
     * yields 2, then 4.
     */
    public static <T> Iterator<T> filter(final Iterator<T> it, final Predicate<T> p) {
        Objects.requireNonNull(p);
        return new Iterator<T>() {
            T next;

            private void nextTrue() {
                if (next == null && it.hasNext()) {
                    next = it.next();
                }
                if (next != null && !p.test(next)) {
                    while (it.hasNext()) {
                        next = it.next();
                        if (p.test(next)) {
                            return;
                        }
                    }
                    next = null;
                }
            }

            @Override
            public boolean hasNext() {
                if (next == null) {
                    nextTrue();
                }
                return next != null;
            }

            @Override
            public T next() {
                if (next == null) {
                    nextTrue();
                }
                if (next == null) {
                    throw new NoSuchElementException();
                }
                T ret = next;
                next = null;
                return ret;
            }
        };
    }

    /**
     * An empty iterator gives Optional.empty. Example: [1, 2, 3] with addition folds (1+2)+3 = 6.
     * A null result makes Optional.of throw.
     */
    public static <T> Optional<T> reduce(Iterator<T> it, BinaryOperator<T> op) {
        Objects.requireNonNull(op);
        if (!it.hasNext()) {
            return Optional.empty();
        }
        T t = it.next();
        while (it.hasNext()) {
            t = op.apply(t, it.next());
        }
        return Optional.of(t);
    }

    /**
     * Folds left from the seed; an empty iterator returns the seed unchanged.
     */
    public static <U, T> U reduce(Iterator<T> it, U seed, BiFunction<U, T, U> f) {
        Objects.requireNonNull(f);
        if (!it.hasNext()) {
            return seed;
        }
        U ret = seed;
        while (it.hasNext()) {
            ret = f.apply(ret, it.next());
        }
        return ret;
    }

    /**
     * Delegates to Stream.reduce on the sequential stream from toStream, so the fold runs left to
     * right from the seed.
     */
    public static <U, T> U reduce(Iterator<T> it, U seed, BiFunction<U, T, U> f, BinaryOperator<U> m) {
        Objects.requireNonNull(f);
        Objects.requireNonNull(m);
        if (!it.hasNext()) {
            return seed;
        }
        return toStream(it).reduce(seed, f, m);
    }
    
    public static <T> void forEach(Iterator<T> it, Consumer<T> c) {
        Objects.requireNonNull(c);
        while (it.hasNext()) {
            c.accept(it.next());
        }
    }
    
    /**
     * Drains the iterator into a new ArrayList in iteration order.
     */
    public static <T> List<T> toList(Iterator<T> it) {
        List<T> list = new ArrayList();
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }
}
