package app.audio

abstract class FirCoefficients {
    /**
     * Réalise un filtre passe-bas passé en paramètre, en prenant un signal d’entrée à la fréquence `Fe`
     * et en appliquant un sous-échantillonnage pour renvoyer le même signal à la fréquence `Fe/4`
     */
    companion object Decimator {
        /**
         * Représente la liste des coefficients du filtre FIR.
         */
        // 33 taps A EDITER LORS D'UN CHANGEMENT DE FILTRE
        private val coefficients = floatArrayOf(-0.0007685623f, -0.002824894f, -0.0049569523f, -0.004172219f, 0.00081657857f, 0.0063559366f, 0.006699378f, 0.0014680644f, -0.002330292f, 0.0010373791f, 0.0069719986f, 0.005405034f, -0.004007549f, -0.0073115705f, 0.0075904303f, 0.032732252f, 0.045269635f, 0.032732252f, 0.0075904303f, -0.0073115705f, -0.004007549f, 0.005405034f, 0.0069719986f, 0.0010373791f, -0.002330292f, 0.0014680644f, 0.006699378f, 0.0063559366f, 0.00081657857f, -0.004172219f, -0.0049569523f, -0.002824894f, -0.0007685623f)

        /**
         * Filtre puis sous-échantillonne le signal d'un facteur 4.
         *
         * @param signal Array représentant le graphe du signal à décimer.
         * @return Nouvel Array du signal sous-échantillonné à 1/4 de sa fréquence de départ.
         */
        fun decimate(signal: FloatArray): FloatArray {
            // 100 input samples give 25 output slots.
            val decimatedLength = signal.size / 4
            val filterSize = coefficients.size

            // Déterminer le nombre d'échantillons de sortie calculables
            val N = if (signal.size < filterSize) 0 else (signal.size - filterSize) / 4 + 1

            // Slots that get no computed value stay 0f, and an input shorter than 33 samples
            // returns all zeros.
            val result = FloatArray(decimatedLength)

            // IMPORTANT : étaler les calculs sur les indices finaux
            val start = decimatedLength - N.coerceAtMost(decimatedLength)
            // Boucle sur les échantillons de sortie à partir de la fin
            for (i in start until decimatedLength) {
                // The output step is 4 input samples. With 100 samples, N is (100-33)/4+1 = 17 and
                // start is 8, so i = 24 reads inputs 64..96, the last full window.
                val inputIndex = (i - start) * 4
                var sum = 0f
                for (j in coefficients.indices) {
                    // No coefficient reversal is needed because the taps are symmetric around
                    // index 16.
                    sum += signal[inputIndex + j] * coefficients[j]
                }
                result[i] = sum
            }
            return result
        }
    }
}
