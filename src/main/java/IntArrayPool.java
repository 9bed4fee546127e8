/**
 * Pool de arrays temporários de 4 inteiros. Evita alocações constantes
 * quando valores de retângulo precisam ser manipulados.
 */
public final class IntArrayPool
{

    private static int[][] pool = new int[8][4];

    private static int poolTop = 0;

    public static int[] acquire()
    {
        return pool[ poolTop++ ];
    }

    public static void release()
    {
        poolTop--;
    }
}
